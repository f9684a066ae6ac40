/*
 * Serves the app's download table through content URIs, backed by a local SQLite database. A URI
 * matcher turns "download" and "download/<number>" into codes. Insert, query, update and delete
 * use that code to pick the table and, for the numbered form, add a track_id condition. Each
 * change notifies observers of the URI, so cursors that query registered with setNotificationUri
 * reload. onCreate builds the one AppDB helper all methods share. A separate path, getRecord and
 * getRecordMatches, reads the full-text suggestion table through querySearch, with a projection
 * map exposing rowid as _id. Favorite and playlist codes are registered, but every CRUD method
 * throws IllegalArgumentException for them.
 */
package com.obnonia.freemp3downloads.database;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class AppProvider extends ContentProvider {

	private static final String TAG = "AppProvider";

	/**
	 * URIs built from this authority reach this provider only when the same authority is
	 * registered for it.
	 */
	public static final String AUTHORITY = "com.obnonia.freemp3downloads.remotedownloadmusic_provider";

	public static final String PATH_FAVORITE = "favorite";

	public static final String PATH_PLAYLIST = "playlist";

	public static final String PATH_DOWNLOAD = "download";

	/**
	 * The matcher has no entry for this root URI, so every CRUD method throws for it.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/");

	/**
	 * Spelled as it stands; AppDB creates the table and querySearch reads it.
	 */
	private static final String TABLE_SEARCH_SUGGESTION = "search_suggestation";

	private static final String TABLE_FAVORITES = "favorites";

	private static final String TABLE_PLAYLIST = "playlist";

	private static final String TABLE_DOWNLOAD = "download";

	public static final Uri DOWNLOAD_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH_DOWNLOAD);

	public static final Uri PLAYLIST_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH_PLAYLIST);

	public static final Uri FAVORITE_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + PATH_FAVORITE);

	/**
	 * Match codes returned by sUriMatcher. Only ALL_DOWNLOAD and SINGLE_DOWNLOAD get past the
	 * switches below.
	 */
	public static final int ALL_FAVORITE = 1;

	public static final int SINGLE_FAVORITE = 2;

	public static final int ALL_PLAYLIST = 3;

	public static final int SINGLE_PLAYLIST = 4;

	public static final int ALL_DOWNLOAD = 5;

	public static final int SINGLE_DOWNLOAD = 6;

	/**
	 * Same value as SearchManager.SUGGEST_COLUMN_TEXT_1, so rows from the suggestion table can
	 * serve directly as search suggestion text.
	 */
	public static final String KEY_DATA = "suggest_text_1";

	/**
	 * The number at the end of a single-item URI is a track_id, not the _id primary key.
	 */
	private static final String TRACK_ID = "track_id";

	private static final UriMatcher sUriMatcher;

	static {
		// "#" matches only a numeric segment, so "download/abc" yields NO_MATCH and the methods
		// throw.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, PATH_FAVORITE, ALL_FAVORITE);
		sUriMatcher.addURI(AUTHORITY, PATH_FAVORITE + "/#", SINGLE_FAVORITE);

		sUriMatcher.addURI(AUTHORITY, PATH_PLAYLIST, ALL_PLAYLIST);
		sUriMatcher.addURI(AUTHORITY, PATH_PLAYLIST + "/#", SINGLE_PLAYLIST);

		sUriMatcher.addURI(AUTHORITY, PATH_DOWNLOAD, ALL_DOWNLOAD);
		sUriMatcher.addURI(AUTHORITY, PATH_DOWNLOAD + "/#", SINGLE_DOWNLOAD);
	}

	@Override
	public String getType(Uri uri) {
		String returnType;
		// Only the two download codes have a MIME type; any other URI throws instead of returning
		// null.
		switch (sUriMatcher.match(uri)) {

			case ALL_DOWNLOAD:
				returnType = "vnd.android.cursor.dir/vnd.example.all_download";
				break;

			case SINGLE_DOWNLOAD:
				returnType = "vnd.android.cursor.item/vnd.example.single_download";
				break;

			default:
				throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return returnType;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int cnt;
		// The table is fixed because only download codes pass the switch.
		String table = TABLE_DOWNLOAD;
		switch (sUriMatcher.match(uri)) {

			case ALL_DOWNLOAD:
				break;

			case SINGLE_DOWNLOAD:
				// For download/42 with caller selection "state = 3 OR state = 4", the result is
				// "(state = 3 OR state = 4) AND track_id = 42". Without the parentheses, the OR
				// would escape the id condition.
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					selection = TRACK_ID + " = " + id;
				} else {
					selection = "(" + selection + ") AND " + TRACK_ID + " = " + id;
				}
				break;

			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}
		SQLiteDatabase db = mDatabase.getWritableDatabase();
		// A null or empty selection on ALL_DOWNLOAD deletes every row. The returned count is the
		// number of rows removed.
		cnt = db.delete(table, selection, selectionArgs);

		// Observers of this URI are notified even when cnt is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	@Override
	public boolean onCreate() {
		Log.d(TAG, "on create DB");
		// Only the helper is built here. The file is opened lazily on the first
		// getWritableDatabase or getReadableDatabase call, which is when AppDB.onCreate runs for a
		// new database.
		mDatabase = new AppDB(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowID;
		Uri insertedUri = null;
		String table = null;
		// Fails before any database access.
		if (values == null)
			throw new NullPointerException();

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {

			case ALL_DOWNLOAD:
			// For SINGLE_DOWNLOAD the id in the URI is ignored. The row's track_id comes only from
			// values.
			case SINGLE_DOWNLOAD:
				table = TABLE_DOWNLOAD;
				break;

			default:
				throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
		rowID = db.insert(table, null, values);
		// db.insert returns -1 on failure, for example a repeated track_id, which the UNIQUE
		// column rejects, and then null is returned. The new row's URI addresses it by track_id,
		// as SINGLE_DOWNLOAD does.
		if (rowID > 0) {
			insertedUri = Uri.withAppendedPath(DOWNLOAD_URI, values.getAsString(TRACK_ID));
			getContext().getContentResolver().notifyChange(insertedUri, null);
			Log.d(TAG, "INSERTED");
		} else {
			Log.d(TAG, "NOT INSERTED");
		}
		return insertedUri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (sUriMatcher.match(uri)) {

			case ALL_DOWNLOAD:
				table = TABLE_DOWNLOAD;
				break;

			case SINGLE_DOWNLOAD:
				table = TABLE_DOWNLOAD;
				String id = uri.getLastPathSegment();
				// SQLiteQueryBuilder ANDs this condition with the caller's selection, so no manual
				// wrapping is needed here.
				queryBuilder.appendWhere(TRACK_ID + " = " + id);
				break;
			default:
				throw new IllegalArgumentException("Invalid Uri: " + uri);
		}
		queryBuilder.setTables(table);
		SQLiteDatabase db = mDatabase.getReadableDatabase();
		Cursor c = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		// Registers the cursor for the notifyChange calls made by insert, update and delete.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int cnt;
		// Same URI rules as delete. A null selection on ALL_DOWNLOAD updates every row.
		String table = TABLE_DOWNLOAD;
		switch (sUriMatcher.match(uri)) {

			case ALL_DOWNLOAD:
				break;

			case SINGLE_DOWNLOAD:
				String id = uri.getLastPathSegment();
				if (TextUtils.isEmpty(selection)) {
					selection = TRACK_ID + " = " + id;
				} else {
					selection = "(" + selection + ") AND " + TRACK_ID + " = " + id;
				}
				break;

			default:
				throw new IllegalArgumentException("Wrong URI: " + uri);
		}

		SQLiteDatabase db = mDatabase.getWritableDatabase();
		cnt = db.update(table, values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return cnt;
	}

	/**
	 * Callers get either null, when the query gave no cursor or no rows, or a cursor already
	 * positioned on its first row.
	 */
	private Cursor querySearch(String selection, String[] selectionArgs,
			String[] columns) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(TABLE_SEARCH_SUGGESTION);
		// Requested columns are rewritten through the map, for example _id becomes "rowid AS _id".
		// With null columns, every mapped column is selected.
		builder.setProjectionMap(mColumnMap);

		Cursor cursor = builder.query(mDatabase.getReadableDatabase(), columns,
				selection, selectionArgs, null, null, null);

		if (cursor == null) {
			return null;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	public Cursor getRecord(String rowId, String[] columns) {
		// rowid is the implicit row id of the fts3 table. It is bound as an argument rather than
		// concatenated.
		String selection = "rowid = ?";
		String[] selectionArgs = new String[] { rowId };

		return querySearch(selection, selectionArgs, columns);
	}

	public Cursor getRecordMatches(String query, String[] columns) {
		String selection = KEY_DATA + " MATCH ?";
		// Appending "*" makes an FTS prefix query: "beat" becomes "beat*", matching any word that
		// starts with "beat".
		String[] selectionArgs = new String[] { query + "*" };

		return querySearch(selection, selectionArgs, columns);
	}

	/**
	 * Both _id and the intent data id column map to rowid, so a chosen suggestion carries its row
	 * id.
	 */
	private static HashMap<String, String> buildColumnMap() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(KEY_DATA, KEY_DATA);
		map.put(BaseColumns._ID, "rowid AS " + BaseColumns._ID);
		map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS "
				+ SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
		return map;
	}

	/**
	 * Assigned in onCreate. All other methods depend on it.
	 */
	private AppDB mDatabase;

	private static final HashMap<String, String> mColumnMap = buildColumnMap();

	/**
	 * Creates and versions the download table and the full-text table of search suggestions that
	 * getRecord and getRecordMatches read.
	 */
	private static class AppDB extends SQLiteOpenHelper {

		public static final String DATABASE_NAME = "remotedownloadmusic";

		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on databases already created.
		 */
		public static final int DATABASE_VERSION = 1;

		/**
		 * Same value as the outer KEY_DATA, so the fts3 column is the one getRecordMatches
		 * searches.
		 */
		public static final String KEY_DATA = "suggest_text_1";

		public AppDB(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "on create table");
			// The UNIQUE track_id allows one row per track, which is why inserting the same track
			// again fails. The database fills date_added on insert. The state column holds a
			// DownloadState ordinal written by SqlRequest.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_DOWNLOAD + " ( "
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "track_id INTEGER UNIQUE, "
					+ "track_name VARCHAR, "
					+ "track_path VARCHAR, "
					+ "track_duration INTEGER, "
					+ "track_audio VARCHAR, "
					+ "track_audiodownload VARCHAR, "
					+ "album_id INTEGER, "
					+ "album_name VARCHAR, "
					+ "album_image VARCHAR, "
					+ "artist_name VARCHAR, "
					+ "artist_id VARCHAR, "
					+ "state INTEGER, "
					+ "date_added"
					+ " DATETIME DEFAULT CURRENT_TIMESTAMP);");
			// Single-column full-text table. rowid is implicit and serves as the suggestion id.
			db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + TABLE_SEARCH_SUGGESTION
					+ " USING fts3 (" + KEY_DATA + ");");

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d(TAG, "on upgrade table");
			// Only the download table is dropped. Because onCreate uses IF NOT EXISTS, the
			// suggestion table and its rows are kept.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOWNLOAD);
			onCreate(db);
		}
	}
}
