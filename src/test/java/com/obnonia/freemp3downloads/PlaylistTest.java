/*
 * Tests the playlist features against a media store under Robolectric: the playlists tab and its
 * member list, deleting members and whole playlists, and the add-to-playlist and create-playlist
 * screens. Fixtures are written straight into MediaStore through the content resolver, using audio
 * from DownloadTest and the playlist helper here, and results are read back by count or query.
 * Deletes finish in the background, so each check waits with idleUntil; confirmation dialogs are
 * answered through their positive button.
 */
package com.obnonia.freemp3downloads;

import static com.obnonia.freemp3downloads.DownloadTest.audio;
import static com.obnonia.freemp3downloads.DownloadTest.list;
import static com.obnonia.freemp3downloads.DownloadTest.title;
import static com.obnonia.freemp3downloads.DownloadTest.waitForRows;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.AddToPlaylistActivity;
import com.obnonia.freemp3downloads.activity.CreatePlaylistActivity;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.fragments.Playlist;
import com.obnonia.freemp3downloads.fragments.PlaylistCurrent;
import com.obnonia.freemp3downloads.fragments.SqlFragment;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;
import host.MediaStoreProvider;

public class PlaylistTest extends AppTestCase {

	@Test
	public void playlistsTabOpensMembersThatPlayAndRemovesMembersAndPlaylists()
			throws Exception {
		audio(app, "Ring Ring", 500, 0); // so that no member row id is an audio id
		long wind = audio(app, "Harbour Wind", 1000, 1);
		long ferry = audio(app, "Night Ferry", 2000, 1);
		// Road Trip holds Harbour Wind and then Night Ferry, while Evening is empty. The tab is
		// awaited at three rows, though titles are checked only for the two playlists.
		long trip = playlist("Road Trip", wind, ferry);
		playlist("Evening");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView playlists = DownloadTest.selectTab(main, 3, Playlist.class);
		waitForRows(playlists, 3);
		assertEquals("Road Trip", title(playlists, 0));
		assertEquals("Evening", title(playlists, 1));

		// Opening a playlist swaps in the member-list fragment, and the looper idles so that
		// transaction commits before the fragment is looked up.
		playlists.performItemClick(playlists.getChildAt(0), 0, 0);
		shadowOf(main.getMainLooper()).idle();
		final ListView members = list(main, PlaylistCurrent.class);
		waitForRows(members, 2);
		assertEquals("Harbour Wind", title(members, 0));
		assertEquals("Night Ferry", title(members, 1));
		// Tapping the second member plays it, and the played track's id is the audio id, not the
		// member row id.
		members.performItemClick(members.getChildAt(1), 1, 0);
		Track played = App.getInstance().getPlayerEngineInterface().getPlaylist()
				.getSelectedTrack();
		assertEquals("Night Ferry", played.getName());
		assertEquals(String.valueOf(ferry), played.getId());

		// Removing a member asks for confirmation and the delete ends in the background, so the
		// adapter count is awaited and the store must then hold exactly one member.
		members.getChildAt(0).findViewById(R.id.remove).performClick();
		confirm();
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return members.getAdapter().getCount() == 1;
			}
		}));
		assertEquals("Night Ferry", title(members, 0));
		assertEquals(1, count(MediaStore.Audio.Playlists.Members.getContentUri("external", trip)));

		// Leaving the playlist releases its rows.
		Field rows = SqlFragment.class.getDeclaredField("currentCursor");
		rows.setAccessible(true);
		Cursor shown = (Cursor) rows.get(main.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentConteiner2));
		main.onBackPressed();
		shadowOf(main.getMainLooper()).idle();
		assertTrue(shown.isClosed());
		// Row 1 is Evening; deleting it leaves two adapter rows and one playlist in the store, and
		// the toast names the deleted playlist.
		playlists.getChildAt(1).findViewById(R.id.remove).performClick();
		confirm();
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return playlists.getAdapter().getCount() == 2;
			}
		}));
		assertEquals("Evening has been deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
	}

	@Test
	public void playlistDeleteEndingAfterTheScreenIsLeftIsStillReported() throws Exception {
		playlist("Evening");
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		ListView playlists = DownloadTest.selectTab(controller.get(), 3, Playlist.class);
		// The tab is awaited at two rows for a single empty playlist.
		waitForRows(playlists, 2);
		// The media store is busy until the screen is gone, so the delete ends after it.
		Field helper = MediaStoreProvider.class.getDeclaredField("helper");
		helper.setAccessible(true);
		SQLiteDatabase store = ((SQLiteOpenHelper) helper.get(Host.mediaStore(app)))
				.getWritableDatabase();
		store.beginTransaction();
		playlists.getChildAt(0).findViewById(R.id.remove).performClick();
		confirm();
		shadowOf(Looper.getMainLooper()).idle();
		// Destroy must come before endTransaction. The other way round, the delete would finish
		// while the screen is alive, and the late report would no longer be covered.
		controller.pause().stop().destroy();
		store.endTransaction();
		// The toast still appears after the screen is gone, and the store ends with no playlists.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return "Evening has been deleted".equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));
	}

	@Test
	public void addToPlaylistAddsOnceAtTheEndSaysWhenThereAndCreatesPlaylistByName()
			throws IOException {
		audio(app, "Harbour Wind", 500, 1);
		audio(app, "Night Ferry", 600, 1);
		audio(app, "Dusty Road Home", 1000, 1);
		long gym = playlist("Gym");
		// Adding a track that is already present is refused with the already-exist message instead
		// of being added twice.
		assertEquals("Dusty Road Home " + app.getString(R.string.msg_insert_into_playlist),
				addToFirstPlaylist("Dusty Road Home"));
		assertEquals("Dusty Road Home "
				+ app.getString(R.string.msg_cannot_insert_into_playlist_already_exist),
				addToFirstPlaylist("Dusty Road Home"));
		addToFirstPlaylist("Harbour Wind");
		// Members are read in DEFAULT_SORT_ORDER, the play order, so Harbour Wind after Dusty Road
		// Home shows that additions go at the end.
		Cursor c = app.getContentResolver().query(
				MediaStore.Audio.Playlists.Members.getContentUri("external", gym),
				new String[] { MediaStore.Audio.Media.TITLE }, null, null,
				MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER);
		List<String> members = new ArrayList<String>();
		while (c.moveToNext()) {
			members.add(c.getString(0));
		}
		c.close();
		assertEquals(Arrays.asList("Dusty Road Home", "Harbour Wind"), members);

		AddToPlaylistActivity add = start("Dusty Road Home");
		final ListView list = (ListView) add.findViewById(R.id.grid);
		// The new-playlist button opens the create screen; an empty name is refused with a toast
		// and the screen stays open.
		add.findViewById(R.id.newButton).performClick();
		CreatePlaylistActivity create = (CreatePlaylistActivity) Host.followActivity(app);
		create.findViewById(R.id.createButton).performClick();
		assertEquals(app.getString(R.string.msg_playlist_empty_name),
				ShadowToast.getTextOfLatestToast());
		assertFalse(create.isFinishing());
		((EditText) create.findViewById(R.id.playlistName)).setText("Morning Run");
		create.findViewById(R.id.createButton).performClick();
		assertTrue(create.isFinishing());
		// After Morning Run is created, the add screen's list refreshes to show both playlists
		// with Gym first.
		waitForRows(list, 2);
		assertEquals("Gym", title(list, 0));
		assertEquals("Morning Run", title(list, 1));
	}

	/** Opens AddToPlaylistActivity for the track, taps the first playlist: the toast. */
	private String addToFirstPlaylist(String track) {
		// Waits for the list's first row, taps it, and returns the latest toast once the screen
		// has finished itself.
		final AddToPlaylistActivity add = start(track);
		ListView list = (ListView) add.findViewById(R.id.grid);
		waitForRows(list, 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return add.isFinishing();
			}
		}));
		return ShadowToast.getTextOfLatestToast();
	}

	private AddToPlaylistActivity start(String track) {
		// The path is built from the title under /music, so Night Ferry gives /music/Night
		// Ferry.mp3.
		Intent intent = new Intent(app, AddToPlaylistActivity.class)
				.putExtra(AddToPlaylistActivity.TRACK_NAME, track)
				.putExtra(AddToPlaylistActivity.TRACK_PATH, "/music/" + track + ".mp3");
		return Robolectric.buildActivity(AddToPlaylistActivity.class, intent).setup().get();
	}

	private long playlist(String name, long... audioIds) {
		// Inserts the named playlist, takes its id from the last segment of the returned uri, then
		// adds each audio id as a member in argument order.
		ContentValues values = new ContentValues();
		values.put(MediaStore.Audio.Playlists.NAME, name);
		Uri uri = app.getContentResolver().insert(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
		long id = Long.parseLong(uri.getLastPathSegment());
		for (long audioId : audioIds) {
			values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
			app.getContentResolver().insert(
					MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
		}
		return id;
	}

	private int count(Uri uri) {
		// Counts every row the uri returns and closes the cursor before returning.
		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		int count = c.getCount();
		c.close();
		return count;
	}

	private void confirm() {
		// This assumes a dialog has been shown; it presses the positive button of the most recent
		// one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

}
