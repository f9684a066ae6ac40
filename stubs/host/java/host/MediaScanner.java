/*
 * Host stand-in (Robolectric only, never part of the app): the phone's media scanner.
 *
 * On a phone, "android.intent.action.MEDIA_SCANNER_SCAN_FILE" with a file: URI makes Android read
 * the file's tags and put it into the media store. Robolectric has no scanner, so this receiver
 * (registered on the app by Host.install) does that for the host: it reads the file's ID3v2.2/2.3/
 * 2.4 tag (TIT2/TPE1/TALB/TLEN), falls back to an ID3v1 tag and then to the file name, and inserts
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
	private static final Charset UTF_16 = Charset.forName("UTF-16");
	private static final Charset UTF_16BE = Charset.forName("UTF-16BE");
	private static final Charset UTF_8 = Charset.forName("UTF-8");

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
	 * The file's tags: ID3v2 first, then ID3v1 for what is still missing; the file name (less its
	 * extension) as the title, "<unknown>" as the artist and the folder's name as the album when
	 * no tag names them, as Android's scanner does.
	 */
	public static Tags readTags(File file) {
		Tags tags = new Tags();
		RandomAccessFile in = null;
		try {
			in = new RandomAccessFile(file, "r");
			readId3v2(in, tags);
			if (tags.title == null || tags.artist == null || tags.album == null) {
				readId3v1(in, tags);
			}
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

	// ------------------------------------------------------------------------------- ID3v2

	private static void readId3v2(RandomAccessFile in, Tags tags) throws IOException {
		if (in.length() < 10) {
			return;
		}
		byte[] header = new byte[10];
		in.seek(0);
		in.readFully(header);
		if (header[0] != 'I' || header[1] != 'D' || header[2] != '3') {
			return;
		}
		int version = header[3] & 0xff;
		if (version < 2 || version > 4) {
			return;
		}
		int flags = header[5] & 0xff;
		int size = syncsafe(header, 6);
		if (size <= 0 || 10L + size > in.length()) {
			size = (int) Math.max(0, Math.min(size, in.length() - 10));
		}
		byte[] tag = new byte[size];
		in.readFully(tag);
		if (version < 4 && (flags & 0x80) != 0) {
			// ID3v2.2/2.3: the whole tag is unsynchronised.
			tag = unsynchronise(tag, 0, tag.length);
		}
		int pos = 0;
		if (version >= 3 && (flags & 0x40) != 0 && tag.length >= 4) {
			// Extended header: its size excludes itself in 2.3, includes itself in 2.4.
			pos = version == 3 ? 4 + plain(tag, 0, 4) : syncsafe(tag, 0);
		}
		int idLength = version == 2 ? 3 : 4;
		int frameHeader = version == 2 ? 6 : 10;
		while (pos + frameHeader <= tag.length) {
			if (tag[pos] == 0) {
				break; // padding
			}
			String id = new String(tag, pos, idLength, ISO_8859_1);
			int frameSize;
			int formatFlags = 0;
			if (version == 2) {
				frameSize = plain(tag, pos + 3, 3);
			} else if (version == 3) {
				frameSize = plain(tag, pos + 4, 4);
				formatFlags = tag[pos + 9] & 0xff;
			} else {
				frameSize = syncsafe(tag, pos + 4);
				formatFlags = tag[pos + 9] & 0xff;
			}
			int start = pos + frameHeader;
			if (frameSize <= 0 || start + frameSize > tag.length) {
				break;
			}
			pos = start + frameSize;

			String key = frameKey(id);
			if (key == null) {
				continue;
			}
			int dataStart = start;
			int dataEnd = start + frameSize;
			byte[] data;
			if (version == 3) {
				if ((formatFlags & 0xc0) != 0) {
					continue; // compressed or encrypted
				}
				if ((formatFlags & 0x20) != 0) {
					dataStart += 1; // group id
				}
				data = copy(tag, dataStart, dataEnd);
			} else if (version == 4) {
				if ((formatFlags & 0x0c) != 0) {
					continue; // compressed or encrypted
				}
				if ((formatFlags & 0x40) != 0) {
					dataStart += 1; // group id
				}
				if ((formatFlags & 0x01) != 0) {
					dataStart += 4; // data length indicator
				}
				if (dataStart >= dataEnd) {
					continue;
				}
				data = (formatFlags & 0x02) != 0 || (flags & 0x80) != 0
						? unsynchronise(tag, dataStart, dataEnd)
						: copy(tag, dataStart, dataEnd);
			} else {
				data = copy(tag, dataStart, dataEnd);
			}
			String text = decodeText(data);
			if (text == null || text.length() == 0) {
				continue;
			}
			if ("title".equals(key) && tags.title == null) {
				tags.title = text;
			} else if ("artist".equals(key) && tags.artist == null) {
				tags.artist = text;
			} else if ("album".equals(key) && tags.album == null) {
				tags.album = text;
			} else if ("length".equals(key) && tags.durationMs == 0) {
				try {
					tags.durationMs = Long.parseLong(text.trim());
				} catch (NumberFormatException ignored) {
					// not a number of milliseconds: leave 0
				}
			}
		}
	}

	private static String frameKey(String id) {
		if ("TIT2".equals(id) || "TT2".equals(id)) {
			return "title";
		}
		if ("TPE1".equals(id) || "TP1".equals(id)) {
			return "artist";
		}
		if ("TALB".equals(id) || "TAL".equals(id)) {
			return "album";
		}
		if ("TLEN".equals(id) || "TLE".equals(id)) {
			return "length";
		}
		return null;
	}

	/** A text frame's body: an encoding byte, then the text (the first of several values). */
	private static String decodeText(byte[] data) {
		if (data.length < 1) {
			return null;
		}
		int encoding = data[0] & 0xff;
		String text;
		switch (encoding) {
		case 0:
			text = new String(data, 1, data.length - 1, ISO_8859_1);
			break;
		case 1:
			text = new String(data, 1, data.length - 1, UTF_16); // BOM gives the byte order
			break;
		case 2:
			text = new String(data, 1, data.length - 1, UTF_16BE);
			break;
		case 3:
			text = new String(data, 1, data.length - 1, UTF_8);
			break;
		default:
			return null;
		}
		int nul = text.indexOf('\0');
		if (nul >= 0) {
			text = text.substring(0, nul);
		}
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text = text.substring(1);
		}
		text = text.trim();
		return text.length() == 0 ? null : text;
	}

	// ------------------------------------------------------------------------------- ID3v1

	private static void readId3v1(RandomAccessFile in, Tags tags) throws IOException {
		long length = in.length();
		if (length < 128) {
			return;
		}
		byte[] tag = new byte[128];
		in.seek(length - 128);
		in.readFully(tag);
		if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G') {
			return;
		}
		if (tags.title == null) {
			tags.title = v1Field(tag, 3, 30);
		}
		if (tags.artist == null) {
			tags.artist = v1Field(tag, 33, 30);
		}
		if (tags.album == null) {
			tags.album = v1Field(tag, 63, 30);
		}
	}

	private static String v1Field(byte[] tag, int offset, int length) {
		String text = new String(tag, offset, length, ISO_8859_1);
		int nul = text.indexOf('\0');
		if (nul >= 0) {
			text = text.substring(0, nul);
		}
		text = text.trim();
		return text.length() == 0 ? null : text;
	}

	// ------------------------------------------------------------------------------ bytes

	private static int syncsafe(byte[] b, int offset) {
		return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14)
				| ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
	}

	private static int plain(byte[] b, int offset, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}

	private static byte[] copy(byte[] b, int from, int to) {
		byte[] out = new byte[to - from];
		System.arraycopy(b, from, out, 0, out.length);
		return out;
	}

	/** Undoes unsynchronisation: every 0xFF 0x00 becomes 0xFF. */
	private static byte[] unsynchronise(byte[] b, int from, int to) {
		byte[] out = new byte[to - from];
		int n = 0;
		for (int i = from; i < to; i++) {
			out[n++] = b[i];
			if ((b[i] & 0xff) == 0xff && i + 1 < to && b[i + 1] == 0) {
				i++;
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
