/*
 * Host stand-in (Robolectric only, never part of the app): the phone's media scanner.
 *
 * On a phone, "android.intent.action.MEDIA_SCANNER_SCAN_FILE" with a file: URI makes Android read
 * the file's tags and put it into the media store. Robolectric has no scanner, so this receiver
 * (registered on the app by Host.install) does that for the host: it reads the file's ID3v2.3 tag
 * (TIT2/TPE1/TALB/TLEN, as RemoteMedia writes it), falls back to the file name, and inserts
 * (or, for a path already known, updates) the audio row through the content resolver, so that
 * MediaStoreProvider tells its observers. scan(Context, File) does the same directly.
 */
package host;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

public class MediaScanner extends BroadcastReceiver {

	private static final String TAG = "HostMediaScanner";

	/** The broadcast the app sends after a download (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE). */
	public static final String ACTION_SCAN_FILE = "android.intent.action.MEDIA_SCANNER_SCAN_FILE";

	private static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
	private static final Charset UTF_16 = Charset.forName("UTF-16"); // the BOM gives the order

	/** The filter the receiver is registered with: the scan action on file: URIs. */
	public static IntentFilter createIntentFilter() {
		IntentFilter filter = new IntentFilter(ACTION_SCAN_FILE);
		filter.addDataScheme("file");
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Uri data = intent.getData();
		if (data == null || !"file".equals(data.getScheme()) || data.getPath() == null) {
			Log.w(TAG, "nothing to scan in " + intent);
			return;
		}
		scan(context, new File(data.getPath()));
	}

	/**
	 * Reads the file's tags and inserts its audio row, or updates the row already holding this
	 * path. Returns the row's URI, or null when the file is missing or the store refused it.
	 */
	public static Uri scan(Context context, File file) {
		if (file == null || !file.isFile()) {
			Log.w(TAG, "no file to scan: " + file);
			return null;
		}
		Tags tags = readTags(file);
		String path = file.getAbsolutePath();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.MediaColumns.TITLE, tags.title);
		values.put(MediaStore.Audio.AudioColumns.ARTIST, tags.artist);
		values.put(MediaStore.Audio.AudioColumns.ALBUM, tags.album);
		values.put(MediaStore.Audio.AudioColumns.DURATION, tags.durationMs);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
		long now = System.currentTimeMillis() / 1000L;
		values.put(MediaStore.MediaColumns.DATE_MODIFIED, now);

		ContentResolver resolver = context.getContentResolver();
		Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		long existing = -1;
		Cursor c = resolver.query(media, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
		if (c != null) {
			try {
				if (c.moveToFirst()) {
					existing = c.getLong(0);
				}
			} finally {
				c.close();
			}
		}
		Uri result;
		if (existing >= 0) {
			// A rescan keeps the row (and its date_added), as the phone does.
			Uri row = ContentUris.withAppendedId(media, existing);
			result = resolver.update(row, values, null, null) > 0 ? row : null;
		} else {
			values.put(MediaStore.MediaColumns.DATE_ADDED, now);
			result = resolver.insert(media, values);
		}
		Log.d(TAG, "scanned " + path + " -> " + result + " (" + tags + ")");
		return result;
	}

	/** What the scanner found in a file. */
	public static final class Tags {
		public String title;
		public String artist;
		public String album;
		public long durationMs;

		@Override
		public String toString() {
			return "title=" + title + ", artist=" + artist + ", album=" + album + ", duration="
					+ durationMs;
		}
	}

	/**
	 * The file's tags from its ID3v2.3 tag (every file on this phone is RemoteMedia's); the file
	 * name (less its extension) as the title, "<unknown>" as the artist and the folder's name as
	 * the album when no tag names them, as Android's scanner does.
	 */
	public static Tags readTags(File file) {
		Tags tags = new Tags();
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(file, "r");
			readId3v23(in, tags);
		} catch (IOException e) {
			Log.w(TAG, "cannot read tags of " + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
					// nothing to do
				}
			}
		}
		if (tags.title == null) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			tags.title = dot > 0 ? name.substring(0, dot) : name;
		}
		if (tags.artist == null) {
			tags.artist = MediaStore.UNKNOWN_STRING;
		}
		if (tags.album == null) {
			File parent = file.getAbsoluteFile().getParentFile();
			tags.album = parent != null ? parent.getName() : MediaStore.UNKNOWN_STRING;
		}
		return tags;
	}

	/** An ID3v2.3 tag without flags: a 10-byte header, then frames of a 10-byte header each. */
	private static void readId3v23(RandomAccessFile in, Tags tags) throws IOException {
		if (in.length() < 10) {
			return;
		}
		byte[] header = new byte[10];
		in.seek(0);
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || header[3] != 3) {
			return;
		}
		// The tag's size is synchsafe (7 bits a byte), a frame's size plain 32-bit.
		int size = (int) Math.min(plain(header, 6, 4, 7), in.length() - 10);
		byte[] tag = new byte[size];
		in.readFully(tag);
		int pos = 0;
		while (pos + 10 <= tag.length && tag[pos] != 0) {
			String id = new String(tag, pos, 4, ISO_8859_1);
			int start = pos + 10;
			int frameSize = plain(tag, pos + 4, 4, 8);
			if (frameSize <= 0 || start + frameSize > tag.length) {
				break;
			}
			pos = start + frameSize;
			String text = decodeText(tag, start, frameSize);
			if (text == null) {
				continue;
			}
			if ("TIT2".equals(id)) {
				tags.title = text;
			} else if ("TPE1".equals(id)) {
				tags.artist = text;
			} else if ("TALB".equals(id)) {
				tags.album = text;
			} else if ("TLEN".equals(id)) {
				try {
					tags.durationMs = Long.parseLong(text);
				} catch (NumberFormatException ignored) {
					// not a number of milliseconds: leave 0
				}
			}
		}
	}

	/** A text frame's body: an encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM), then the text. */
	private static String decodeText(byte[] tag, int start, int length) {
		Charset charset = tag[start] == 0 ? ISO_8859_1 : tag[start] == 1 ? UTF_16 : null;
		if (charset == null) {
			return null;
		}
		String text = new String(tag, start + 1, length - 1, charset);
		int nul = text.indexOf('\0');
		if (nul >= 0) {
			text = text.substring(0, nul);
		}
		text = text.trim();
		return text.length() == 0 ? null : text;
	}

	private static int plain(byte[] b, int offset, int count, int bits) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << bits) | (b[offset + i] & ((1 << bits) - 1));
		}
		return value;
	}
}
