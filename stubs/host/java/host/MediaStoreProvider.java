/*
 * Host stand-in (Robolectric only, never part of the app): the phone's media store.
 *
 * On a phone the "media" authority is served by Android's MediaProvider; Robolectric has none, so
 * a query on MediaStore's URIs answers null there. This provider takes its place for the host: it
 * keeps audio rows, playlists and playlist members in SQLite tables of its own (database
 * "host_mediastore.db") and answers the queries, inserts, updates and deletes the app makes on
 * MediaStore.Audio.Media, MediaStore.Audio.Playlists and MediaStore.Audio.Playlists.Members
 * (plus read-only album and artist lists, and no album art). Host.install registers it for the
 * authority "media"; MediaScanner fills it the way the phone's media scanner would.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private static final String TAG = "HostMediaStore";

	/** The authority this provider stands in for (MediaStore.AUTHORITY). */
	public static final String AUTHORITY = MediaStore.AUTHORITY;

	/** Every cursor is registered on this root, so a loader reloads on any media change. */
	public static final Uri NOTIFY_ROOT = Uri.parse("content://" + AUTHORITY + "/"
			+ MediaStore.VOLUME_EXTERNAL);

	/** Album art URIs the app may open (content://media/external/audio/albumart/#). */
	public static final Uri ALBUM_ART_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ MediaStore.VOLUME_EXTERNAL + "/audio/albumart");

	/** The provider's own database file name (the app's own provider uses another). */
	public static final String DATABASE_NAME = "host_mediastore.db";
	private static final int DATABASE_VERSION = 1;

	static final String TABLE_AUDIO = "audio";
	static final String TABLE_PLAYLISTS = "playlists";
	static final String TABLE_MEMBERS = "playlist_members";
	static final String TABLE_ALBUM_KEYS = "album_keys";
	static final String TABLE_ARTIST_KEYS = "artist_keys";
	static final String VIEW_MEMBERS = "playlist_members_view";

	private static final int AUDIO = 1;
	private static final int AUDIO_ID = 2;
	private static final int PLAYLISTS = 3;
	private static final int PLAYLIST_ID = 4;
	private static final int MEMBERS = 5;
	private static final int MEMBER_ID = 6;
	private static final int ALBUM_ART = 11;

	/**
	 * Only audio media, playlists, playlist members and album-art paths are matched, for both
	 * external volume names. The phone's MediaProvider also serves albums, artists and genres
	 * under these volumes. Here those URIs match nothing, so query gives null and insert, update,
	 * delete and openFile refuse them.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		// The paths are taken from the SDK's own constants (on SDK 35:
		// external/audio/media, external/audio/playlists, external/audio/playlists/#/members),
		// for both names an app may use for the external volume.
		String[] volumes = { MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY };
		for (String volume : volumes) {
			String media = pathOf(MediaStore.Audio.Media.getContentUri(volume));
			String playlists = pathOf(MediaStore.Audio.Playlists.getContentUri(volume));
			String members = pathOf(MediaStore.Audio.Playlists.Members.getContentUri(volume, 0))
					.replace("/0/", "/#/");
			MATCHER.addURI(AUTHORITY, media, AUDIO);
			MATCHER.addURI(AUTHORITY, media + "/#", AUDIO_ID);
			MATCHER.addURI(AUTHORITY, playlists, PLAYLISTS);
			MATCHER.addURI(AUTHORITY, playlists + "/#", PLAYLIST_ID);
			MATCHER.addURI(AUTHORITY, members, MEMBERS);
			MATCHER.addURI(AUTHORITY, members + "/#", MEMBER_ID);
			MATCHER.addURI(AUTHORITY, volume + "/audio/albumart/#", ALBUM_ART);
		}
	}

	private static String pathOf(Uri uri) {
		String path = uri.getPath();
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_AUDIO + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "_data TEXT, "
					+ "_display_name TEXT, "
					+ "_size INTEGER, "
					+ "mime_type TEXT, "
					+ "title TEXT, "
					+ "artist TEXT, "
					+ "artist_id INTEGER, "
					+ "album TEXT, "
					+ "album_id INTEGER, "
					+ "duration INTEGER DEFAULT 0, "
					+ "track INTEGER, "
					+ "year INTEGER, "
					+ "is_music INTEGER DEFAULT 1, "
					+ "date_added INTEGER, "
					+ "date_modified INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_PLAYLISTS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "name TEXT NOT NULL, "
					+ "_data TEXT, "
					+ "date_added INTEGER, "
					+ "date_modified INTEGER)");
			db.execSQL("CREATE TABLE " + TABLE_MEMBERS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "playlist_id INTEGER NOT NULL, "
					+ "audio_id INTEGER NOT NULL, "
					+ "play_order INTEGER NOT NULL DEFAULT 0)");
			db.execSQL("CREATE TABLE " + TABLE_ALBUM_KEYS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)");
			db.execSQL("CREATE TABLE " + TABLE_ARTIST_KEYS + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)");
			// Each member row joined with its audio row: _id is the member row's id, so
			// selections such as "audio_id = 12" and projections such as {"count(*)"} stay
			// unambiguous.
			db.execSQL("CREATE VIEW " + VIEW_MEMBERS + " AS SELECT "
					+ "m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, "
					+ "m.play_order AS play_order, "
					+ "a._data AS _data, a._display_name AS _display_name, a._size AS _size, "
					+ "a.mime_type AS mime_type, a.title AS title, a.artist AS artist, "
					+ "a.artist_id AS artist_id, a.album AS album, a.album_id AS album_id, "
					+ "a.duration AS duration, a.track AS track, a.year AS year, "
					+ "a.is_music AS is_music, a.date_added AS date_added, "
					+ "a.date_modified AS date_modified "
					+ "FROM " + TABLE_MEMBERS + " m JOIN " + TABLE_AUDIO
					+ " a ON a._id = m.audio_id");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP VIEW IF EXISTS " + VIEW_MEMBERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLISTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEMBERS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM_KEYS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ARTIST_KEYS);
			onCreate(db);
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case AUDIO:
		case MEMBERS:
			return MediaStore.Audio.Media.CONTENT_TYPE;
		case AUDIO_ID:
		case MEMBER_ID:
			return MediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
		case PLAYLISTS:
			return MediaStore.Audio.Playlists.CONTENT_TYPE;
		case PLAYLIST_ID:
			return MediaStore.Audio.Playlists.ENTRY_CONTENT_TYPE;
		case ALBUM_ART:
			return "image/jpeg";
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------------------------- query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String defaultSort = null;
		switch (MATCHER.match(uri)) {
		case AUDIO:
			qb.setTables(TABLE_AUDIO);
			break;
		case AUDIO_ID:
			qb.setTables(TABLE_AUDIO);
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case PLAYLISTS:
			qb.setTables(TABLE_PLAYLISTS);
			break;
		case PLAYLIST_ID:
			qb.setTables(TABLE_PLAYLISTS);
			qb.appendWhere("_id=" + ContentUris.parseId(uri));
			break;
		case MEMBERS:
			qb.setTables(VIEW_MEMBERS);
			qb.appendWhere("playlist_id=" + playlistIdOf(uri));
			defaultSort = MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER;
			break;
		case MEMBER_ID:
			qb.setTables(VIEW_MEMBERS);
			qb.appendWhere("playlist_id=" + playlistIdOf(uri) + " AND _id="
					+ ContentUris.parseId(uri));
			break;
		default:
			Log.w(TAG, "query on an unknown media URI: " + uri);
			return null;
		}
		String limit = uri.getQueryParameter("limit");
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = defaultSort;
		}
		Cursor c = qb.query(helper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder, limit);
		if (c != null) {
			c.setNotificationUri(getContext().getContentResolver(), NOTIFY_ROOT);
		}
		return c;
	}

	// --------------------------------------------------------------------------------- insert

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result = null;
		try {
			switch (MATCHER.match(uri)) {
			case AUDIO:
				result = insertAudio(uri, v);
				break;
			case PLAYLISTS:
				result = insertPlaylist(uri, v);
				break;
			case MEMBERS:
				result = insertMember(uri, v);
				break;
			default:
				Log.w(TAG, "insert on an unsupported media URI: " + uri);
				return null;
			}
		} catch (SQLiteException e) {
			Log.w(TAG, "insert failed on " + uri, e);
			return null;
		}
		if (result != null) {
			notifyChange(result);
		}
		return result;
	}

	private Uri insertAudio(Uri uri, ContentValues v) {
		SQLiteDatabase db = helper.getWritableDatabase();
		v.remove("_id");
		// Missing columns are filled from the path alone. Display name and title come from the
		// file name, and size comes from the file if it exists. The MIME type is set only for
		// names ending in ".mp3", duration is 0 and is_music is 1. No tag or header inside the
		// file is read here, so a row inserted without title, artist or duration keeps these
		// placeholders.
		long now = nowSeconds();
		String data = v.getAsString(MediaStore.MediaColumns.DATA);
		if (data != null) {
			File file = new File(data);
			if (!v.containsKey(MediaStore.MediaColumns.DISPLAY_NAME)) {
				v.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
			}
			if (!v.containsKey(MediaStore.MediaColumns.TITLE)) {
				v.put(MediaStore.MediaColumns.TITLE, stripExtension(file.getName()));
			}
			if (!v.containsKey(MediaStore.MediaColumns.SIZE) && file.exists()) {
				v.put(MediaStore.MediaColumns.SIZE, file.length());
			}
			if (!v.containsKey(MediaStore.MediaColumns.MIME_TYPE)
					&& file.getName().toLowerCase().endsWith(".mp3")) {
				v.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
			}
		}
		if (!v.containsKey(MediaStore.Audio.AudioColumns.IS_MUSIC)) {
			v.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
		}
		if (!v.containsKey(MediaStore.Audio.AudioColumns.DURATION)) {
			v.put(MediaStore.Audio.AudioColumns.DURATION, 0);
		}
		if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
			v.put(MediaStore.MediaColumns.DATE_ADDED, now);
		}
		if (!v.containsKey(MediaStore.MediaColumns.DATE_MODIFIED)) {
			v.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
		}
		db.beginTransaction();
		try {
			// Album and artist ids come from the names alone via the key tables. Two albums with
			// the same name by different artists therefore share one album_id here. A row with no
			// album or artist gets the id of MediaStore.UNKNOWN_STRING.
			fillKeys(db, v, true);
			long id = db.insert(TABLE_AUDIO, null, v);
			if (id < 0) {
				return null;
			}
			db.setTransactionSuccessful();
			return ContentUris.withAppendedId(uri, id);
		} finally {
			db.endTransaction();
		}
	}

	private Uri insertPlaylist(Uri uri, ContentValues v) {
		if (TextUtils.isEmpty(v.getAsString(MediaStore.Audio.Playlists.NAME))) {
			Log.w(TAG, "playlist insert without a name");
			return null;
		}
		v.remove("_id");
		long now = nowSeconds();
		if (!v.containsKey(MediaStore.Audio.Playlists.DATE_ADDED)) {
			v.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
		}
		if (!v.containsKey(MediaStore.Audio.Playlists.DATE_MODIFIED)) {
			v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
		}
		long id = helper.getWritableDatabase().insert(TABLE_PLAYLISTS, null, v);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	private Uri insertMember(Uri uri, ContentValues v) {
		long playlistId = playlistIdOf(uri);
		Long audioId = v.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID);
		if (audioId == null) {
			Log.w(TAG, "playlist member insert without audio_id");
			return null;
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (!exists(db, TABLE_PLAYLISTS, playlistId)) {
				Log.w(TAG, "no playlist " + playlistId);
				return null;
			}
			ContentValues row = new ContentValues();
			row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
			row.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);
			Integer order = v.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
			if (order == null) {
				// Without a given play_order, a member goes to the end as a 0-based position: a
				// playlist holding 3 members gives the new one order 3. Nothing renumbers the
				// remaining members when one is deleted.
				order = Integer.valueOf((int) longFor(db, "SELECT count(*) FROM " + TABLE_MEMBERS
						+ " WHERE playlist_id=" + playlistId));
			}
			row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order);
			long id = db.insert(TABLE_MEMBERS, null, row);
			if (id < 0) {
				return null;
			}
			touchPlaylist(db, playlistId);
			db.setTransactionSuccessful();
			return ContentUris.withAppendedId(uri, id);
		} finally {
			db.endTransaction();
		}
	}

	// --------------------------------------------------------------------------------- delete

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			switch (MATCHER.match(uri)) {
			case AUDIO:
				// Deleting audio or playlists removes only rows, together with the member rows
				// that point at them. No file on disk is touched.
				count = deleteWithMembers(db, TABLE_AUDIO, "audio_id", selection, selectionArgs);
				break;
			case AUDIO_ID:
				count = deleteWithMembers(db, TABLE_AUDIO, "audio_id",
						and("_id=" + ContentUris.parseId(uri), selection), selectionArgs);
				break;
			case PLAYLISTS:
				count = deleteWithMembers(db, TABLE_PLAYLISTS, "playlist_id", selection,
						selectionArgs);
				break;
			case PLAYLIST_ID:
				count = deleteWithMembers(db, TABLE_PLAYLISTS, "playlist_id",
						and("_id=" + ContentUris.parseId(uri), selection), selectionArgs);
				break;
			case MEMBERS:
			case MEMBER_ID: {
				long playlistId = playlistIdOf(uri);
				count = db.delete(TABLE_MEMBERS, memberWhere(uri, selection), selectionArgs);
				if (count > 0) {
					touchPlaylist(db, playlistId);
				}
				break;
			}
			default:
				Log.w(TAG, "delete on an unsupported media URI: " + uri);
				return 0;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** Deletes the rows of table matching where, and the member rows naming them. */
	private int deleteWithMembers(SQLiteDatabase db, String table, String memberColumn,
			String where, String[] whereArgs) {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = db.query(table, new String[] { "_id" }, where, whereArgs, null, null, null);
		try {
			while (c.moveToNext()) {
				ids.add(Long.valueOf(c.getLong(0)));
			}
		} finally {
			c.close();
		}
		if (ids.isEmpty()) {
			return 0;
		}
		String idList = TextUtils.join(",", ids);
		db.delete(TABLE_MEMBERS, memberColumn + " IN (" + idList + ")", null);
		return db.delete(table, "_id IN (" + idList + ")", null);
	}

	// --------------------------------------------------------------------------------- update

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (values == null || values.size() == 0) {
			return 0;
		}
		ContentValues v = new ContentValues(values);
		v.remove("_id");
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		db.beginTransaction();
		try {
			switch (MATCHER.match(uri)) {
			case AUDIO:
				fillKeys(db, v, false);
				count = db.update(TABLE_AUDIO, v, selection, selectionArgs);
				break;
			case AUDIO_ID:
				fillKeys(db, v, false);
				count = db.update(TABLE_AUDIO, v,
						and("_id=" + ContentUris.parseId(uri), selection), selectionArgs);
				break;
			case PLAYLISTS:
				if (!v.containsKey(MediaStore.Audio.Playlists.DATE_MODIFIED)) {
					v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, nowSeconds());
				}
				count = db.update(TABLE_PLAYLISTS, v, selection, selectionArgs);
				break;
			case PLAYLIST_ID:
				if (!v.containsKey(MediaStore.Audio.Playlists.DATE_MODIFIED)) {
					v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, nowSeconds());
				}
				count = db.update(TABLE_PLAYLISTS, v,
						and("_id=" + ContentUris.parseId(uri), selection), selectionArgs);
				break;
			case MEMBERS:
			case MEMBER_ID: {
				// Only the member row's own columns can change.
				ContentValues row = new ContentValues();
				if (v.containsKey(MediaStore.Audio.Playlists.Members.PLAY_ORDER)) {
					row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
							v.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
				}
				if (v.containsKey(MediaStore.Audio.Playlists.Members.AUDIO_ID)) {
					row.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
							v.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID));
				}
				if (row.size() == 0) {
					return 0;
				}
				count = db.update(TABLE_MEMBERS, row, memberWhere(uri, selection),
						selectionArgs);
				break;
			}
			default:
				Log.w(TAG, "update on an unsupported media URI: " + uri);
				return 0;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	// ------------------------------------------------------------------------------ open file

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		switch (MATCHER.match(uri)) {
		case AUDIO_ID: {
			// The audio file itself, as the phone's provider opens it.
			String path = null;
			Cursor c = helper.getReadableDatabase().query(TABLE_AUDIO,
					new String[] { MediaStore.MediaColumns.DATA },
					"_id=" + ContentUris.parseId(uri), null, null, null, null);
			try {
				if (c.moveToFirst()) {
					path = c.getString(0);
				}
			} finally {
				c.close();
			}
			if (path == null) {
				throw new FileNotFoundException("No media file for " + uri);
			}
			return ParcelFileDescriptor.open(new File(path),
					ParcelFileDescriptor.parseMode(mode));
		}
		case ALBUM_ART:
			// No album art on this "phone": callers fall back as they do for a song without it.
			throw new FileNotFoundException("No album art for " + uri);
		default:
			throw new FileNotFoundException("No file for " + uri);
		}
	}

	// -------------------------------------------------------------------------------- helpers

	private void notifyChange(Uri uri) {
		Context context = getContext();
		if (context != null) {
			ContentResolver resolver = context.getContentResolver();
			resolver.notifyChange(uri, null);
		}
	}

	/** The playlist id in .../playlists/#/members[/#]. */
	private static long playlistIdOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		int i = segments.indexOf(MediaStore.Audio.Playlists.Members.CONTENT_DIRECTORY);
		return Long.parseLong(segments.get(i - 1));
	}

	/** The member rows of the URI's playlist (and member id) that the selection names. */
	private static String memberWhere(Uri uri, String selection) {
		String where = "playlist_id=" + playlistIdOf(uri);
		if (MATCHER.match(uri) == MEMBER_ID) {
			where += " AND _id=" + ContentUris.parseId(uri);
		}
		// The selection may name any column of the joined view (title, artist, ...).
		return "_id IN (SELECT _id FROM " + VIEW_MEMBERS + " WHERE " + and(where, selection)
				+ ")";
	}

	private static String and(String a, String b) {
		if (TextUtils.isEmpty(b)) {
			return a;
		}
		return a + " AND (" + b + ")";
	}

	private static long nowSeconds() {
		return System.currentTimeMillis() / 1000L;
	}

	private static String stripExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	private static boolean exists(SQLiteDatabase db, String table, long id) {
		return longFor(db, "SELECT count(*) FROM " + table + " WHERE _id=" + id) > 0;
	}

	private static long longFor(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	private static void touchPlaylist(SQLiteDatabase db, long playlistId) {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Audio.Playlists.DATE_MODIFIED, nowSeconds());
		db.update(TABLE_PLAYLISTS, v, "_id=" + playlistId, null);
	}

	/**
	 * Gives album_id and artist_id a stable number per album and artist name when the values
	 * carry a name but no id (on insert also when they carry neither).
	 */
	private static void fillKeys(SQLiteDatabase db, ContentValues v, boolean inserting) {
		if (!v.containsKey(MediaStore.Audio.AudioColumns.ALBUM_ID)
				&& (inserting || v.containsKey(MediaStore.Audio.AudioColumns.ALBUM))) {
			v.put(MediaStore.Audio.AudioColumns.ALBUM_ID, keyFor(db, TABLE_ALBUM_KEYS,
					v.getAsString(MediaStore.Audio.AudioColumns.ALBUM)));
		}
		if (!v.containsKey(MediaStore.Audio.AudioColumns.ARTIST_ID)
				&& (inserting || v.containsKey(MediaStore.Audio.AudioColumns.ARTIST))) {
			v.put(MediaStore.Audio.AudioColumns.ARTIST_ID, keyFor(db, TABLE_ARTIST_KEYS,
					v.getAsString(MediaStore.Audio.AudioColumns.ARTIST)));
		}
	}

	private static long keyFor(SQLiteDatabase db, String table, String name) {
		String key = TextUtils.isEmpty(name) ? MediaStore.UNKNOWN_STRING : name;
		Cursor c = db.query(table, new String[] { "_id" }, "name=?", new String[] { key },
				null, null, null);
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("name", key);
		return db.insert(table, null, v);
	}
}
