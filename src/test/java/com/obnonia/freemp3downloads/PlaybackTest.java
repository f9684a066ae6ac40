/*
 * Exercises playback end to end under Robolectric: list rows and the bottom bar, the player
 * screen's buttons and seek bar, playback modes, the home-screen widget, the equalizer screen and
 * the artist screen. Every check goes through the one PlayerEngine that App exposes. Each test
 * builds its playlist from real list rows or from the tracks helper. It then drives the paused
 * main looper by hand with idle, idleFor and idleUntil, so time moves only when the test says so.
 * The @Before hook presets the remote ids, so every test starts with both already set.
 */
package com.obnonia.freemp3downloads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.media.audiofx.Equalizer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.ArtistActivity;
import com.obnonia.freemp3downloads.activity.CustomEqualizerActivity;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.activity.PlayerActivity;
import com.obnonia.freemp3downloads.fragments.DownloadedMedia;
import com.obnonia.freemp3downloads.fragments.TopSongs;
import com.obnonia.freemp3downloads.media.player.PlayerEngine;
import com.obnonia.freemp3downloads.media.player.Playlist;
import com.obnonia.freemp3downloads.media.player.Playlist.PlaylistPlaybackMode;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;
import com.obnonia.freemp3downloads.settings.Settings;
import com.obnonia.freemp3downloads.widget.FourWhiteWidget;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import host.Host;
import host.MediaScanner;
import host.RemoteMedia;

/** The player screen, the playback engine, the equalizer, the artist screen and the widget. */
public class PlaybackTest extends AppTestCase {

	@Before
	public void remoteIds() {
		// Both remote ids are static fields, so they are reset here to give each test the same
		// values whatever an earlier test left behind.
		Settings.USER_ID_REMOTE = "201000001";
		Settings.SC_IDS_REMOTE_ID = new String[] { "5f1c0d2e9a7b4c3d8e6f0a1b2c3d4e5f" };
	}

	@Test
	public void topSongTapPlaysItInTheBarAndTheBarOpensThePlayer() {
		// No playlist is in the engine yet, so the player finishes itself at once and toasts the
		// no-tracks message; this check must come before anything is played.
		PlayerActivity empty = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		assertTrue(empty.isFinishing());
		assertEquals(app.getString(R.string.dialog_no_tracks), ShadowToast.getTextOfLatestToast());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView songs =
				(ListView) fragment(main, TopSongs.class).getView().findViewById(R.id.grid);
		// Top songs load in the background, and the grid counts as full once it holds
		// Settings.ITEMS_COUNT rows.
		assertTrue(idleUntil(new Host.Condition() {
			public boolean holds() {
				return songs.getCount() == Settings.ITEMS_COUNT;
			}
		}));
		// Tapping row 1 makes the whole list the playlist, which is why the engine's playlist size
		// then equals the grid count.
		clickRow(songs, 1);
		idle();
		assertTrue(engine().isPlaying());
		assertEquals(Settings.ITEMS_COUNT, engine().getPlaylist().size());
		assertEquals("Blue Ocean Lullaby", text(main, R.id.titleSong));
		assertEquals("Harbor Lights", text(main, R.id.titleArtist));

		// The test idles only after resuming: the pause is already visible without idling, while
		// the resume is checked after one.
		main.findViewById(R.id.play_pauseBar).performClick();
		assertFalse(engine().isPlaying());
		main.findViewById(R.id.play_pauseBar).performClick();
		idle();
		assertTrue(engine().isPlaying());
		// Next moves to the row after the tapped one (position 2), and previous returns to the
		// tapped row, both checked without idling.
		main.findViewById(R.id.nextBar).performClick();
		assertEquals(((Track) songs.getItemAtPosition(2)).getName(), text(main, R.id.titleSong));
		main.findViewById(R.id.previousBar).performClick();
		assertEquals("Blue Ocean Lullaby", text(main, R.id.titleSong));

		main.findViewById(R.id.playerBar).performClick();
		Activity player = Host.followActivity(app);
		assertTrue(player instanceof PlayerActivity);
		assertEquals("Blue Ocean Lullaby", text(player, R.id.songName));
		assertEquals("Harbor Lights", text(player, R.id.artistName));
		// The player shows the elapsed time and the full length in m:ss form, starting from 0:00.
		assertEquals("0:00", text(player, R.id.firstTime));
		assertEquals("5:05", text(player, R.id.secondTime));
	}

	@Test
	public void phoneMusicRowPlaysAndThePlayerShowsItsLengthAndSeeksThroughIt()
			throws IOException {
		// Writes a small MP3 into the app's music folder and scans it so it appears as phone
		// music; the phone-music setting then makes the Downloaded tab list it.
		File file = new File(Settings.instance.getMusicFolder(app), "Morning_Walk.mp3");
		FileOutputStream out = new FileOutputStream(file);
		out.write(RemoteMedia.mp3("Morning Walk", "Local Band", "Home Recordings"));
		out.close();
		MediaScanner.scan(app, file);
		Settings.instance.setPhoneMusicInDownloaded(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final ListView rows = DownloadTest.selectTab(main, 2, DownloadedMedia.class);
		DownloadTest.waitForRows(rows, 2);
		// Row 1 is the scanned file, as the assertPlaying that follows confirms.
		clickRow(rows, 1);
		idle();
		assertPlaying("Morning Walk");

		main.findViewById(R.id.playerBar).performClick();
		final Activity player = Host.followActivity(app);
		assertTrue(idleUntil(new Host.Condition() {
			public boolean holds() { // the cover is looked up in the background
				return ((ImageView) player.findViewById(R.id.cover)).getBackground() != null;
			}
		}));
		assertEquals("Morning Walk", text(player, R.id.songName));
		assertEquals("3:00", text(player, R.id.secondTime));
		SeekBar bar = (SeekBar) player.findViewById(R.id.seekBar);
		// The seek bar's maximum is the track length in seconds: 180 for this 3:00 file.
		assertEquals(180, bar.getMax());
		// The progress is set and then an ACTION_UP touch is sent to the bar as a finger lift;
		// after one second of idling the elapsed label reads 1:30, which is the 90 s chosen.
		bar.setProgress(90);
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals("1:30", text(player, R.id.firstTime));
	}

	@Test
	public void normalStopsAtTheLastTrackAndRepeatWrapsBothWays() {
		// c, d and then the tracks before them: the list starts at the chosen position.
		PlayerActivity.launch(app, tracks("a", "b", "c", "d"), 2, null);
		PlayerActivity player = openPlayer();
		// Launching at position 2 rotates the list, so a, b, c, d becomes c, d, a, b and playback
		// starts at index 0.
		assertEquals(Arrays.asList("c", "d", "a", "b"), names(engine().getPlaylist()));
		assertEquals("c", text(player, R.id.songName));

		// endTrack idles for the whole media length, so in normal mode the end of c moves on to d
		// by itself.
		endTrack();
		assertPlaying("d");
		// Two taps of next from d reach a and then b; a third leaves b selected, because b is last
		// in playing order and normal mode does not wrap.
		tap(player, R.id.next);
		tap(player, R.id.next);
		assertPlaying("b");
		tap(player, R.id.next);
		assertPlaying("b");
		// When the last track ends in normal mode, the engine stops with b still selected and the
		// play/pause button goes back to the play drawable.
		endTrack();
		assertFalse(engine().isPlaying());
		assertEquals("b", engine().getPlaylist().getSelectedTrack().getName());
		assertEquals(R.drawable.play, shadowOf(((ImageView) player.findViewById(R.id.play_pause))
				.getDrawable()).getCreatedFromResId());

		// One tap turns on REPEAT. From the last track, next then wraps to c at the head, previous
		// wraps back to b, and a track end wraps as well.
		player.findViewById(R.id.repeat).performClick();
		assertEquals(PlaylistPlaybackMode.REPEAT, engine().getPlaybackMode());
		tap(player, R.id.next);
		assertPlaying("c");
		tap(player, R.id.previous);
		assertPlaying("b");
		endTrack();
		assertPlaying("c");
	}

	@Test
	public void aHeldNextSeeksAndTheShuffleAndRepeatButtonsCycleTheModes() {
		PlayerActivity.launch(app, tracks("a", "b", "c", "d"), 0, null);
		PlayerActivity player = openPlayer();
		View next = player.findViewById(R.id.next);
		// Holding next for 600 ms seeks within a instead of skipping: a is still playing and the
		// progress reaches at least 5 s after a second's idling.
		touch(next, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
		touch(next, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertPlaying("a");
		assertTrue(((SeekBar) player.findViewById(R.id.seekBar)).getProgress() >= 5);
		// A short tap, by contrast, moves on to the next track.
		tap(player, R.id.next);
		assertPlaying("b");

		// Repeat and then shuffle gives SHUFFLE_AND_REPEAT. Shuffling reorders the list with the
		// playing track at index 0 and keeps the same four tracks.
		player.findViewById(R.id.repeat).performClick();
		player.findViewById(R.id.shuffle).performClick();
		idle();
		assertEquals(PlaylistPlaybackMode.SHUFFLE_AND_REPEAT, engine().getPlaybackMode());
		Playlist playlist = engine().getPlaylist();
		assertEquals(0, playlist.getSelectedIndex());
		assertTrue(engine().isPlaying());
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d")),
				new HashSet<String>(names(playlist)));
		// With repeat on, previous at index 0 wraps round to the last index, 3.
		tap(player, R.id.previous);
		assertEquals(3, playlist.getSelectedIndex());

		// A second tap on repeat drops to plain SHUFFLE, where next at the last index stays at 3;
		// turning shuffle off then returns to NORMAL.
		player.findViewById(R.id.repeat).performClick();
		assertEquals(PlaylistPlaybackMode.SHUFFLE, engine().getPlaybackMode());
		tap(player, R.id.next);
		assertEquals(3, playlist.getSelectedIndex());
		player.findViewById(R.id.shuffle).performClick();
		assertEquals(PlaylistPlaybackMode.NORMAL, engine().getPlaybackMode());
	}

	@Test
	public void widgetShowsThePlayingTrackAndItsPlayButtonToggles() {
		// Before any playback the widget shows its no-songs text and hides its play button.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int widgetId = widgets.createWidget(FourWhiteWidget.class, R.layout.four_white_widget);
		View widget = widgets.getViewFor(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.noSongs).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.play_pause).getVisibility());

		PlayerActivity.launch(app, tracks("a", "b"), 1, null);
		idle();
		// The widget is refreshed through services that the launch starts, so those services must
		// run before the widget's views are read again.
		Host.runStartedServices(app);
		widget = widgets.getViewFor(widgetId);
		assertEquals("b", ((TextView) widget.findViewById(R.id.trackName)).getText().toString());
		assertEquals(View.GONE, widget.findViewById(R.id.noSongs).getVisibility());

		// The widget's button also acts through a started service, so the services run after each
		// click before the engine is checked. The view is fetched again for the second click
		// because the widget rebuilds it.
		widget.findViewById(R.id.play_pause).performClick();
		Host.runStartedServices(app);
		assertFalse(engine().isPlaying());
		widgets.getViewFor(widgetId).findViewById(R.id.play_pause).performClick();
		Host.runStartedServices(app);
		idle();
		assertPlaying("b");
	}

	@Test
	public void equalizerBarsChangeTheStoredLevelsThenTheRunningEqualizer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The equalizer menu item opens the equalizer screen, whose container holds one row per
		// band plus the OK button: five bands here.
		shadowOf(main).clickMenuItem(R.id.action_equalizer);
		LinearLayout rows = equalizerRows();
		assertEquals(5 + 1, rows.getChildCount()); // the bands and the OK button
		// Bar progress maps to band level by subtracting 1500: progress 2000 gives level 500, and
		// later bar 1 at 500 gives -1000.
		bar(rows, 0).setProgress(2000);
		assertEquals(500, App.getInstance().getEqualizerSettings().bandLevels[0]);

		// Reopening the equalizer from the player puts the stored level back on the bar (2000),
		// and the running Equalizer already holds 500.
		PlayerActivity.launch(app, tracks("a"), 0, null);
		PlayerActivity player = openPlayer();
		ArrayList<View> buttons = new ArrayList<View>();
		player.getWindow().getDecorView().findViewsWithText(buttons,
				app.getString(R.string.player_equalizer), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		rows = equalizerRows();
		assertEquals(2000, bar(rows, 0).getProgress());
		Equalizer running = App.getInstance().getMyEqualizer();
		assertEquals(500, running.getBandLevel((short) 0));
		int drawn = bar(rows, 0).getProgressDrawable().getLevel();
		bar(rows, 1).setProgress(500);
		assertEquals(-1000, running.getBandLevel((short) 1));
		// Moving one bar leaves what the others draw.
		assertEquals(drawn, bar(rows, 0).getProgressDrawable().getLevel());
	}

	@Test
	public void artistMenuListsTheArtistsTracksAndARowPlaysFromIt() {
		PlayerActivity.launch(app, tracks("a"), 0, null); // by Northern Static
		shadowOf(openPlayer()).clickMenuItem(R.id.action_artist);
		Activity artist = Host.followActivity(app);
		assertTrue(artist instanceof ArtistActivity);
		final ListView rows = (ListView) artist.findViewById(R.id.grid);
		// The artist's tracks load in the background. Row 0 is left out of the collected ids, so
		// the expected list covers rows 1 onward.
		assertTrue(idleUntil(new Host.Condition() {
			public boolean holds() {
				return rows.getCount() > 1;
			}
		}));
		List<String> ids = new ArrayList<String>();
		for (int i = 1; i < rows.getCount(); i++) {
			ids.add(((Track) rows.getItemAtPosition(i)).getId());
		}
		assertEquals(Arrays.asList("310001", "310002", "310003", "310004", "310026", "310027"), ids);

		// Tapping row 3 plays that track, and all six listed tracks become the playlist.
		clickRow(rows, 3);
		idle();
		assertPlaying(((Track) rows.getItemAtPosition(3)).getName());
		assertEquals(6, engine().getPlaylist().size());
	}

	@Test
	public void mainScreensDestroyPersistsThePlaylistForRestore() {
		// The main screen is built before the launch so that its destroy step can save the
		// engine's playlist.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		PlayerActivity.launch(app, tracks("a", "b", "c"), 1, null);
		// nextBar moves the selection from b to c, so after destroy the restored playlist keeps
		// the rotated order b, c, a with c at index 1 selected.
		main.get().findViewById(R.id.nextBar).performClick();
		main.pause().stop().destroy();

		Playlist restored = App.restorePlaylist(app);
		assertEquals(1, restored.getSelectedIndex());
		assertEquals(Arrays.asList("b", "c", "a"), names(restored));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePlayerHasNoActionBar() {
		// In landscape the player has no action bar, so the slide menu is opened with the menu key
		// instead of a menu item.
		PlayerActivity.launch(app, tracks("a"), 0, null);
		PlayerActivity player = openPlayer();
		assertNull(player.getSupportActionBar());
		assertEquals("a", text(player, R.id.songName));
		// The slide menu's search has no search item to open here: it only closes the menu.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		View search = player.findViewById(R.id.menuSearchSec);
		search.performClick();
		assertEquals(View.GONE, ((View) search.getParent()).getVisibility());
	}

	/**
	 * Each playback assertion reads this single engine from the App instance, so screens, widget
	 * and tests all observe the same player state.
	 */
	private PlayerEngine engine() {
		return App.getInstance().getPlayerEngineInterface();
	}

	/** Streamable tracks of one artist, without artwork (as Downloaded may give them). */
	private static ArrayList<Track> tracks(String... names) {
		// Ids count up from 310001 by position, so a is 310001 and b is 310002; every track lasts
		// 180 s and has a stream URL built from its id.
		ArrayList<Track> list = new ArrayList<Track>();
		for (int i = 0; i < names.length; i++) {
			Track t = new Track();
			t.setId(String.valueOf(310001 + i));
			t.setName(names[i]);
			t.setArtistName("Northern Static");
			t.setStreamUrl("http://api.soundcloud.com/tracks/" + t.getId() + "/stream");
			t.setDuration(180);
			list.add(t);
		}
		return list;
	}

	/** The track names in playing order. */
	private static List<String> names(Playlist playlist) {
		// Selecting each index in order to read it moves the selection, so the original index is
		// saved first and restored at the end; otherwise the caller would see a different selected
		// track.
		int selected = playlist.getSelectedIndex();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			playlist.select(i);
			names.add(playlist.getSelectedTrack().getName());
		}
		playlist.select(selected);
		return names;
	}

	/** The player as the widget's track text opens it. */
	private static PlayerActivity openPlayer() {
		// Idling first lets the launch queued by PlayerActivity.launch reach the engine before the
		// player screen is built without an intent.
		idle();
		return Robolectric.buildActivity(PlayerActivity.class).setup().get();
	}

	private LinearLayout equalizerRows() {
		// The latest started activity must be the equalizer screen, opened either from the menu or
		// from the player's button.
		Activity equalizer = Host.followActivity(app);
		assertTrue(equalizer instanceof CustomEqualizerActivity);
		return (LinearLayout) equalizer.findViewById(R.id.containerRows);
	}

	private static SeekBar bar(LinearLayout rows, int band) {
		// The child at index band is that band's row, and its seekBar is that band's level
		// control.
		return (SeekBar) rows.getChildAt(band).findViewById(R.id.seekBar);
	}

	private void assertPlaying(String name) {
		assertTrue(engine().isPlaying());
		assertEquals(name, engine().getPlaylist().getSelectedTrack().getName());
	}

	private static Fragment fragment(MainActivity main, Class<?> cls) {
		// Returns the first attached fragment of the given class and fails the test with an
		// AssertionError when none is attached.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (cls.isInstance(f)) {
				return f;
			}
		}
		throw new AssertionError(cls + " not shown");
	}

	private static void clickRow(ListView list, int position) {
		// The row view is built from the adapter, so this works for rows not laid out on screen;
		// the adapter's id is passed so the listener gets the same arguments as a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void tap(Activity activity, int id) {
		// A down and an up with no delay between them make a short press, and idling afterwards
		// lets the resulting playback change run.
		View v = activity.findViewById(id);
		touch(v, MotionEvent.ACTION_DOWN);
		touch(v, MotionEvent.ACTION_UP);
		idle();
	}

	private static void touch(View v, int action) {
		// Both event times use the current uptime, so the view sees a fresh gesture and not one
		// that started long ago.
		long now = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 0, 0, 0));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the playing track run to its end (every source plays 180 s). */
	private static void endTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Host.MEDIA_DURATION_MS, TimeUnit.MILLISECONDS);
	}
}
