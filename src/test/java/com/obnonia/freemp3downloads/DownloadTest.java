/*
 * Covers downloads from the tap to the stored file. A row's download button starts
 * DownloadService, which writes the file into the music folder, records the state in AppProvider's
 * download table and posts a notification whose id is the numeric track id. The Downloaded tab
 * then lists stored rows, plays them and deletes them through DownloadItemActivity. Further tests
 * cover the phone-music setting that swaps in a media-store list, the provider's URI matching,
 * DownloadManager's state codes and updates, and how DownloadFile names the file. Started services
 * never run by themselves: a test clears the queue, acts, then runs the service through
 * Robolectric or Host.runStartedServices.
 */
package com.obnonia.freemp3downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.DownloadItemActivity;
import com.obnonia.freemp3downloads.activity.DownloadItemMediaActivity;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.database.AppProvider;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadService;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.fragments.Downloaded;
import com.obnonia.freemp3downloads.fragments.DownloadedMedia;
import com.obnonia.freemp3downloads.fragments.TopSongs;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.util.http.DownloadFile;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import host.Host;
import host.RemoteServer;

public class DownloadTest extends AppTestCase {

	/**
	 * Runs before each test, so every test uses the fallback user and a fixed remote client id.
	 */
	@Before
	public void remoteUser() {
		// The fallback user (Harbor Lights): six favourites, Late Train Blues (310022) first.
		Settings.USER_ID_REMOTE = null;
		Settings.SC_IDS_REMOTE_ID = new String[] { "5f1c0d2e9a7b4c3d8e6f0a1b2c3d4e5f" };
	}

	@Test
	public void rowDownloadFetchesTrackTurnsToCheckAndListsItInDownloaded() {
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		final ListView top = list(main, TopSongs.class);
		waitForRows(top, 1);
		assertEquals("1. Late Train Blues", title(top, 0));
		// Clears services started while the screen loaded, so the next started service is the
		// download.
		shadowOf(app).clearStartedServices();

		ImageButton button = (ImageButton) top.getChildAt(0).findViewById(R.id.download);
		button.performClick();
		// The button switches to ic_rest as soon as it is tapped, before any service runs.
		assertEquals(R.drawable.ic_rest, shadowOf(button.getBackground()).getCreatedFromResId());
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.ACTION_DOWNLOAD_TRACK, start.getAction());
		// Running the service by hand puts it in the foreground with a nonzero notification id; it
		// starts no further service.
		DownloadService service = Robolectric.buildService(DownloadService.class, start).create()
				.startCommand(0, 1).get();
		assertTrue(shadowOf(service).getLastForegroundNotificationId() != 0);
		assertNull(shadowOf(app).peekNextStartedService());

		final NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the track id, 310022. The wait ends only when the finished
		// notification has a content intent and the row's button shows ic_check.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				Notification done = shadowOf(nm).getNotification(310022);
				return done != null && done.contentIntent != null
						&& shadowOf(top.getChildAt(0).findViewById(R.id.download)
								.getBackground()).getCreatedFromResId() == R.drawable.ic_check;
			}
		}));
		Cursor row = query(app, "310022");
		assertTrue(row.moveToFirst());
		// State 2 means finished, as managerStateCodesAndUpdates shows. The file name is the title
		// with spaces turned into underscores, plus .mp3.
		assertEquals(2, row.getInt(row.getColumnIndex("state")));
		File file = new File(Settings.instance.getMusicFolder(app), "Late_Train_Blues.mp3");
		assertEquals(file.getAbsolutePath(), row.getString(row.getColumnIndex("track_path")));
		assertTrue(file.length() > 0);
		row.close();

		// A tap on the finished notification (SINGLE_TOP | CLEAR_TOP) reaches the open main
		// screen, which shows the Downloaded tab with the track.
		Intent open = shadowOf(shadowOf(nm).getNotification(310022).contentIntent)
				.getSavedIntent();
		// The main screen starts on tab 0. Delivering the notification's intent to the live
		// activity switches it to tab 2.
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		controller.newIntent(open);
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
		ListView downloaded = list(main, Downloaded.class);
		// Two children are needed, because child 0 of this list is not a track row; the track is
		// child 1.
		waitForRows(downloaded, 2);
		assertEquals("Late Train Blues", title(downloaded, 1));
	}

	/**
	 * A failed download removes its row and leaves no file, and its notification offers a retry
	 * action. The retry runs once, ends with the check icon, and leaves exactly one finished row.
	 */
	@Test
	public void failedDownloadDeletesRowAndItsRetryEndsInTheCheck() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView top = list(main, TopSongs.class);
		waitForRows(top, 1);
		shadowOf(app).clearStartedServices();
		// Binding a free port and closing the socket leaves a port with nothing listening. Using
		// it as the HTTP proxy port makes the download's connection fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		top.getChildAt(0).findViewById(R.id.download).performClick();
		// Exactly one service start comes from the tap.
		assertEquals(1, Host.runStartedServices(app));

		final NotificationManager nm = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				Notification n = shadowOf(nm).getNotification(310022);
				return n != null && n.actions != null;
			}
		}));
		// The failure notification carries the retry as its first action.
		Notification.Action retry = shadowOf(nm).getNotification(310022).actions[0];
		assertEquals(app.getString(R.string.notification_retry_load_file), retry.title);
		Cursor row = query(app, "310022");
		assertFalse(row.moveToFirst());
		row.close();
		File file = new File(Settings.instance.getMusicFolder(app), "Late_Train_Blues.mp3");
		assertFalse(file.exists());

		// The remote server is started before the retry intent is sent.
		RemoteServer.ensureStarted();
		retry.actionIntent.send();
		assertEquals(1, Host.runStartedServices(app));
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return shadowOf(top.getChildAt(0).findViewById(R.id.download).getBackground())
						.getCreatedFromResId() == R.drawable.ic_check;
			}
		}));
		row = query(app, "310022");
		// One row, not two: the retry does not add a duplicate next to a stale row.
		assertEquals(1, row.getCount());
		assertTrue(row.moveToFirst());
		assertEquals(2, row.getInt(row.getColumnIndex("state")));
		row.close();
		assertTrue(file.length() > 0);
	}

	/**
	 * Rows stored with later date_added values come first. A row tap plays its track, the row
	 * menu's play result also plays, and the menu's delete removes both the row and the file.
	 */
	@Test
	public void downloadedTabListsNewestFirstPlaysMenuRowAndDeletes() throws IOException {
		// The rows go straight into the provider as finished (state 2), each with a 3-byte file.
		File allegro = download("310010", "Allegro for Strings", "2014-01-01 10:00:00");
		download("310013", "Dusty Road Home", "2014-01-02 10:00:00");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView list = selectTab(main, 2, Downloaded.class);
		waitForRows(list, 3);
		assertEquals("Dusty Road Home", title(list, 1));
		assertEquals("Allegro for Strings", title(list, 2));

		// Child 2 is the older row, because the newer one sits at child 1.
		list.performItemClick(list.getChildAt(2), 2, 0);
		assertEquals("Allegro for Strings", selectedTrack());

		list.getChildAt(1).findViewById(R.id.menuButton).performClick();
		// The menu is started for a result and carries track_id and track_name. Robolectric does
		// not hand the result back, so receiveResult delivers it to main with the menu's result
		// code.
		Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
		Activity menu = Host.followActivity(app);
		assertTrue(menu instanceof DownloadItemActivity);
		assertEquals("310013", request.getStringExtra("track_id"));
		assertEquals("Dusty Road Home", request.getStringExtra("track_name"));
		menu.findViewById(R.id.play).performClick();
		shadowOf(main).receiveResult(request, shadowOf(menu).getResultCode(), null);
		assertEquals("Dusty Road Home", selectedTrack());

		list.getChildAt(2).findViewById(R.id.menuButton).performClick();
		// The menu intent also carries the file path, which the delete needs.
		assertEquals(allegro.getAbsolutePath(), shadowOf(main)
				.peekNextStartedActivityForResult().intent.getStringExtra("track_path"));
		shadowOf(app).clearStartedServices();
		Host.followActivity(app).findViewById(R.id.delete).performClick();
		assertEquals(1, Host.runStartedServices(app));
		// Deleting runs on a service, so the test waits for the list to drop to 2 children.
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == 2;
			}
		}));
		assertEquals("Dusty Road Home", title(list, 1));
		assertFalse(allegro.exists());
	}

	@Test
	public void phoneMusicSettingSwapsInMediaStoreListAndDeletesThroughIt()
			throws IOException {
		// Ring Ring is not music (is_music 0) and is left out. The two music rows show newest
		// date_added first (2000, then 1000), so the older one is child 2.
		long older = audio(app, "Harbour Wind", 1000, 1);
		audio(app, "Night Ferry", 2000, 1);
		audio(app, "Ring Ring", 3000, 0);
		ActivityController<MainActivity> controller = Robolectric
				.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		selectTab(main, 2, Downloaded.class);
		// The setting is applied on resume, so pause and resume make the tab show DownloadedMedia
		// instead of Downloaded.
		Settings.instance.setPhoneMusicInDownloaded(true);
		controller.pause().resume();
		final ListView list = list(main, DownloadedMedia.class);
		waitForRows(list, 3);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Night Ferry", desc(list, 1));
		assertEquals("Harbour Wind", desc(list, 2));

		list.getChildAt(2).findViewById(R.id.menuButton).performClick();
		Activity menu = Host.followActivity(app);
		assertTrue(menu instanceof DownloadItemMediaActivity);
		shadowOf(app).clearStartedServices();
		menu.findViewById(R.id.delete).performClick();
		assertEquals(1, Host.runStartedServices(app));
		assertTrue(idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getAdapter().getCount() == 2;
			}
		}));
		// The delete removes the media-store row by its id and the file from the music folder.
		Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				null, "_id=" + older, null, null);
		assertEquals(0, c.getCount());
		c.close();
		assertFalse(new File(Settings.instance.getMusicFolder(app), "Harbour Wind.mp3").exists());
		assertEquals("Night Ferry", desc(list, 1));
	}

	/**
	 * Download URIs take insert, update, query and delete by track id, and inserting notifies
	 * observers of DOWNLOAD_URI. The favourite, playlist, playlist-item and unknown paths throw
	 * IllegalArgumentException for each of the four operations.
	 */
	@Test
	public void providerMatchesOnlyDownloadUrisByTrackId() {
		ContentResolver cr = app.getContentResolver();
		final boolean[] told = { false };
		cr.registerContentObserver(AppProvider.DOWNLOAD_URI, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0] = true;
			}
		});
		ContentValues values = new ContentValues();
		values.put("track_id", 310004);
		values.put("state", 1);
		Uri byTrack = AppProvider.DOWNLOAD_URI.buildUpon().appendPath("310004").build();
		// The insert returns DOWNLOAD_URI with the track id appended. A second insert with the
		// same track_id returns null.
		assertEquals(byTrack, cr.insert(AppProvider.DOWNLOAD_URI, values));
		assertTrue(told[0]);
		assertNull(cr.insert(AppProvider.DOWNLOAD_URI, values));

		values.put("state", 2);
		assertEquals(1, cr.update(byTrack, values, null, null));
		Cursor c = cr.query(byTrack, null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(2, c.getInt(c.getColumnIndex("state")));
		c.close();
		// The row's state is now 2, so the "state = 1" selection deletes nothing; without a
		// selection, one row is deleted.
		assertEquals(0, cr.delete(byTrack, "state = 1", null));
		assertEquals(1, cr.delete(byTrack, null, null));

		Uri[] refused = { AppProvider.FAVORITE_URI, AppProvider.PLAYLIST_URI,
				Uri.withAppendedPath(AppProvider.PLAYLIST_URI, "1"),
				Uri.withAppendedPath(AppProvider.CONTENT_URI, "other") };
		for (Uri uri : refused) {
			for (int call = 0; call < 4; call++) {
				try {
					switch (call) {
					case 0:
						cr.query(uri, null, null, null, null);
						break;
					case 1:
						cr.insert(uri, values);
						break;
					case 2:
						cr.update(uri, values, null, null);
						break;
					default:
						cr.delete(uri, null, null);
					}
					// fail throws an AssertionError, which this catch does not take, so any call
					// that is accepted ends the test.
					fail(call + " " + uri);
				} catch (IllegalArgumentException expected) {
					// refused
				}
			}
		}
	}

	@Test
	public void managerStateCodesAndUpdates() {
		DownloadManager dm = DownloadManager.getInstance();
		// Codes 1, 2 and 3 map to LOADING, FINISHED and FAIL. 0 and the unknown 4 both give
		// NOT_START.
		assertEquals(DownloadState.LOADING, dm.getState(1));
		assertEquals(DownloadState.FINISHED, dm.getState(2));
		assertEquals(DownloadState.FAIL, dm.getState(3));
		assertEquals(DownloadState.NOT_START, dm.getState(0));
		assertEquals(DownloadState.NOT_START, dm.getState(4));

		Track stored = track("310002", DownloadState.LOADING, "/music/a.mp3");
		dm.addToDownloadMap("310002", stored);
		// An update with a null path changes the state but keeps the stored path. A non-null path
		// replaces it. A FAIL update with the flag true takes the track out of the map.
		dm.updateTrackState(track("310002", DownloadState.FINISHED, null), false);
		assertEquals(DownloadState.FINISHED, stored.getState());
		assertEquals("/music/a.mp3", stored.getPath());
		dm.updateTrackState(track("310002", DownloadState.FINISHED, "/music/b.mp3"), false);
		assertEquals("/music/b.mp3", stored.getPath());
		dm.updateTrackState(track("310002", DownloadState.FAIL, null), true);
		assertFalse(dm.isFound(stored));
	}

	@Test
	public void fileNameIsCleanedAndMustStayInMusicFolder() throws IOException {
		Track track = track("310004", DownloadState.LOADING, null);
		track.setStreamUrl("http://api.soundcloud.com/tracks/310004/stream");
		track.setOriginalFormat("mp3");
		// The name mixes HTML entities, a colon, quotes, slashes, a pipe, ?, *, a double space and
		// a tab. Each run of them becomes one underscore, and none trails:
		// Static_Bloom_Live_at_Home.mp3.
		track.setName("Static &lt;Bloom&gt;: \"Live\" /\\|?*  at\tHome");
		DownloadFile file = new DownloadFile(app, track);
		assertTrue(file.startDownload());
		File music = new File(Settings.instance.getMusicFolder(app));
		assertEquals(new File(music, "Static_Bloom_Live_at_Home.mp3").getAbsolutePath(),
				file.getDownloadedPath());

		// A name that is a link in the music folder resolves outside it: nothing is written.
		File outside = file(app, "../outside.mp3");
		// Linked.mp3 in the music folder links to a file one level up, so the real path leaves the
		// folder. startDownload refuses, and the outside file keeps its 3 bytes.
		Files.createSymbolicLink(new File(music, "Linked.mp3").toPath(), outside.toPath());
		track.setName("Linked");
		assertFalse(new DownloadFile(app, track).startDownload());
		assertEquals(3, outside.length());
	}

	/**
	 * Builds a bare track named "Track " plus the id, with the given state and path.
	 */
	static Track track(String id, DownloadState state, String path) {
		Track track = new Track();
		track.setId(id);
		track.setName("Track " + id);
		track.setState(state);
		track.setPath(path);
		return track;
	}

	/**
	 * Stores a finished download row directly in the provider, with a 3-byte file behind it.
	 */
	private File download(String id, String name, String date) throws IOException {
		File file = file(app, name + ".mp3");
		ContentValues values = new ContentValues();
		values.put("track_id", id);
		values.put("track_name", name);
		values.put("track_path", file.getAbsolutePath());
		values.put("state", 2);
		values.put("date_added", date);
		app.getContentResolver().insert(AppProvider.DOWNLOAD_URI, values);
		return file;
	}

	/** Puts a file on the phone and its row into the media store; returns the row's id. */
	static long audio(Context ctx, String title, long dateAdded, int isMusic) throws IOException {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file(ctx, title + ".mp3").getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, "Harbor Lights");
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, isMusic);
		values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
		Uri uri = ctx.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				values);
		return Long.parseLong(uri.getLastPathSegment());
	}

	/**
	 * Writes 3 bytes into the music folder, replacing any file of that name.
	 */
	private static File file(Context ctx, String name) throws IOException {
		File file = new File(Settings.instance.getMusicFolder(ctx), name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		return file;
	}

	/**
	 * Queries the download table for one track by appending its id to DOWNLOAD_URI.
	 */
	private static Cursor query(Context ctx, String trackId) {
		return ctx.getContentResolver().query(
				Uri.withAppendedPath(AppProvider.DOWNLOAD_URI, trackId), null, null, null, null);
	}

	private static String selectedTrack() {
		return App.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack()
				.getName();
	}

	/**
	 * Reads the child view at this index, so position counts visible children, header included,
	 * not adapter items.
	 */
	static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText()
				.toString();
	}

	private static String desc(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.desc)).getText()
				.toString();
	}

	/** Waits until the list shows at least this many rows (header and footer included). */
	static void waitForRows(final ListView list, final int children) {
		// Counts child views, not adapter items, so only rows that have been laid out count.
		assertTrue(Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				return list.getChildCount() >= children;
			}
		}, TIMEOUT_MS));
	}

	static ListView selectTab(ActionBarActivity main, int tab,
			Class<? extends Fragment> cls) {
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		// Idling lets the tab's fragment attach before its list is looked up.
		shadowOf(main.getMainLooper()).idle();
		return list(main, cls);
	}

	static ListView list(FragmentActivity activity, Class<? extends Fragment> cls) {
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			// Needs an exact class match, so a subclass does not count. The list is the fragment's
			// R.id.grid view.
			if (f != null && f.getClass() == cls) {
				return (ListView) f.getView().findViewById(R.id.grid);
			}
		}
		throw new AssertionError(cls.getSimpleName() + " not shown");
	}
}
