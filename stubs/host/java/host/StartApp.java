/*
 * The start (not a test, and not part of the app): runs the app the way a phone would, from its
 * launcher activity, with the host's stand-ins in place. Run it with `mvn -q test -Dtest=StartApp`.
 *
 * It does the host's part and no more: Robolectric only records the activities and services the
 * app starts, so this starts them, lets the loaders finish, prints the text the main screen
 * shows and writes target/screen.png.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonia.freemp3downloads.activity.SplashscreenActivity;
import com.obnonia.freemp3downloads.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	/** Files of its own that the start puts on the "phone" for the Downloaded and playlist tabs. */
	private static final String[][] PHONE_MUSIC = {
			{ "Morning Walk", "Local Band", "Home Recordings" },
			{ "Evening Rain", "Local Band", "Home Recordings" },
			{ "Old Radio Song", "Grandpa Joe", "Tapes" } };

	private static final long LOAD_TIMEOUT_MS = 20000;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Host.install(app);
		putMusicOnPhone(app);

		Robolectric.buildActivity(SplashscreenActivity.class).setup();
		// The splash shows for a second, then opens the main screen.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Activity main = Host.followActivity(app);
		Host.runStartedServices(app);

		ListView topSongs = waitForRows(main);
		System.out.println("== " + main.getClass().getSimpleName());
		for (String line : visibleText(main.getWindow().getDecorView())) {
			System.out.println(line);
		}
		System.out.println("== top songs: " + (topSongs == null ? 0 : topSongs.getCount()) + " rows");
		screenshot(main, new File("target/screen.png"));
		System.out.println("== screenshot: target/screen.png");
	}

	private void putMusicOnPhone(Application app) throws Exception {
		File folder = new File(Settings.instance.getMusicFolder(app));
		for (String[] tags : PHONE_MUSIC) {
			File file = new File(folder, tags[0].replace(' ', '_') + ".mp3");
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(RemoteMedia.mp3(tags[0], tags[1], tags[2]));
			} finally {
				out.close();
			}
			MediaScanner.scan(app, file);
		}
	}

	/** The first list on screen, once it has rows or the time is up. */
	private ListView waitForRows(final Activity activity) {
		Host.idleUntil(new Host.Condition() {
			@Override
			public boolean holds() {
				ListView list = firstList(activity.getWindow().getDecorView());
				return list != null && list.getChildCount() > 0;
			}
		}, LOAD_TIMEOUT_MS);
		return firstList(activity.getWindow().getDecorView());
	}

	private ListView firstList(View view) {
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView list = firstList(group.getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	private List<String> visibleText(View view) {
		List<String> lines = new ArrayList<String>();
		collectText(view, lines);
		return lines;
	}

	private void collectText(View view, List<String> lines) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				lines.add(text.toString());
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectText(group.getChildAt(i), lines);
			}
		}
	}

	private void screenshot(Activity activity, File file) throws Exception {
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(),
				Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}
}
