/*
 * Static helpers linking the Track model to two stores: AppProvider's download table, addressed by
 * download/<track_id> URIs, and the platform MediaStore audio and playlist tables. addDownload,
 * updateDownloadState and deleteTrack write download rows. initDownload reads
 * unfinished-or-finished rows back into DownloadManager's map. The playlist helpers find an audio
 * id by title, check membership, then append with a play_order. The counting methods return a
 * cursor's row count, or 0 when the cursor is null.
 */
package com.obnonia.freemp3downloads.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.download.DownloadManager;
import com.obnonia.freemp3downloads.download.DownloadState;
import com.obnonia.freemp3downloads.model.Track;

import org.apache.commons.lang3.StringUtils;

public class SqlRequest {

	private static final String TAG = "SqlRequest";

	/**
	 * Returns false when the provider's insert returns null, for example when the track_id is
	 * already stored.
	 */
	public static boolean addDownload(Context ctx, Track track) {
		ContentValues values = new ContentValues();
		values.put("track_id", track.getId());
		values.put("track_name", track.getName());
		values.put("track_duration", track.getDuration());

		values.put("track_audio", track.getStreamUrl());
		values.put("track_audiodownload",
				track.getDownloadUrl());

		values.put("album_id", track.getAlbumId());
		values.put("album_name", track.getGenreName());
		values.put("album_image", track.getArtworkUrl());

		values.put("artist_name", track.getUserName());
		values.put("artist_id", track.getArtistId());

		// The state is stored as an enum ordinal, so reordering DownloadState constants changes
		// the meaning of existing rows.
		values.put("state", track.getState().ordinal());

		Uri uri = ctx.getContentResolver().insert(AppProvider.DOWNLOAD_URI,
				values);

		return uri != null;
	}

	/**
	 * Writes only track_path and state. Returns the number of rows changed, 0 when no row has this
	 * track_id. A null or non-numeric id throws NumberFormatException from Integer.valueOf, since
	 * nothing here catches it.
	 */
	public static int updateDownloadState(Context ctx, Track track) {
		final String id = track.getId();
		ContentValues values = new ContentValues();
		values.put("track_path", track.getPath());
		values.put("state", track.getState().ordinal());
		Uri uriTrack = ContentUris.withAppendedId(AppProvider.DOWNLOAD_URI,
				Integer.valueOf(id));
		int count = ctx.getContentResolver().update(uriTrack, values, null,
				null);
		return count;
	}

	/**
	 * Rebuilds a Track from every stored row whose state is neither NOT_START nor FAIL, and puts
	 * it in DownloadManager's map keyed by track_id.
	 */
	public static void initDownload(Context ctx) {
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(AppProvider.DOWNLOAD_URI, null, null, null,
				null);
		if (cursor.moveToFirst()) {
			do {
				String trackId = cursor.getString(cursor
						.getColumnIndex("track_id"));
				int state = cursor.getInt(cursor
						.getColumnIndex("state"));
				DownloadState ds = DownloadManager.getInstance().getState(state);
				if (ds == DownloadState.NOT_START || ds == DownloadState.FAIL) {
					// Inside a do-while, continue jumps to the loop condition, so moveToNext still
					// advances past the skipped row.
					continue;
				}
				Track track = new Track();
				track.setId(trackId);
				track.setState(ds);
				track.setPath(cursor.getString(cursor
						.getColumnIndex("track_path")));
				track.setDuration(cursor.getInt(cursor
						.getColumnIndex("track_duration")));
				track.setName(cursor.getString(cursor
						.getColumnIndex("track_name")));

				track.setDownloadUrl(cursor.getString(cursor
						.getColumnIndex("track_audiodownload")));
				track.setStreamUrl(cursor.getString(cursor
						.getColumnIndex("track_audio")));

				DownloadManager.getInstance().addToDownloadMap(trackId, track);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	/**
	 * For "123", deletes download/123, the row with track_id 123. A null id, a non-numeric id, or
	 * no matching row gives false.
	 */
	public static boolean deleteTrack(Context ctx, String id) {
		if (id != null) {
			try {
				long trackId = Long.valueOf(id);
				Uri uriTrack = ContentUris.withAppendedId(
						AppProvider.DOWNLOAD_URI, trackId);
				int count = ctx.getContentResolver().delete(uriTrack, null,
						null);
				Log.d(TAG, "delete, count = " + count);
				if (count > 0) {
					return true;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean deleteMediaTrack(Context ctx, String id) {
		int count = ctx.getContentResolver().delete(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_id=" + id, null);
		Log.d(TAG, "media delete track " + count);
		if (count > 0) {
			return true;
		}
		return false;
	}

	public static boolean deletePlaylist(Context ctx, String name) {
		// Removes every external playlist with this exact name, bound as an argument.
		int status = ctx.getContentResolver().delete(
				MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, "name=?",
				new String[] { name });
		Log.d(TAG, "media delete plylist " + status);
		if (status > 0) {
			return true;
		}
		return false;
	}

	public static boolean deleteTrackFromPlaylist(Context ctx,
			String audioId, Long playListID) {

		// Targets the member rows of one playlist. The matching audio_id rows are removed, and
		// true means at least one was.
		Uri mUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				playListID);
		int status = ctx.getContentResolver().delete(mUri,
				"audio_id = " + audioId, null);
		Log.d(TAG, "media remove song from palylist " + status);
		if (status > 0) {
			return true;
		}
		return false;
	}

	/**
	 * A positive limit becomes a "limit" query parameter, which takes effect only if the target
	 * provider reads it. Returns null when there is no resolver or the provider throws
	 * UnsupportedOperationException.
	 */
	public static Cursor query(Context context, Uri uri, String[] projection,
							   String selection, String[] selectionArgs, String sortOrder,
							   int limit) {
		Cursor c = null;
		try {
			ContentResolver resolver = context.getContentResolver();
			if (resolver == null) {
				return null;
			}
			if (limit > 0) {
				uri = uri.buildUpon().appendQueryParameter("limit", "" + limit)
						.build();
			}
			c = resolver.query(uri, projection, selection, selectionArgs,
					sortOrder);
		} catch (UnsupportedOperationException ex) {
			return null;
		}

		return c;
	}

	public static Cursor query(Context context, Uri uri, String[] projection,
							   String selection, String[] selectionArgs, String sortOrder) {
		// A limit of 0 adds no parameter.
		return query(context, uri, projection, selection, selectionArgs,
				sortOrder, 0);
	}

	public static void clearPlaylist(Context context, int plid) {
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				plid);
		// A null selection removes every member of the playlist.
		context.getContentResolver().delete(uri, null, null);
	}

	/**
	 * Returns a string resource id describing the outcome. The first MediaStore audio row whose
	 * title equals trackName supplies the id. No such row gives "cannot insert". If the id is
	 * already a member, the result is "already exist". Otherwise the private overload appends it.
	 */
	public static int addToPlaylist(Context context, String trackName,
			long playlistId) {
		int result = R.string.msg_cannot_insert_into_playlist;
		Log.d("|||", "addToPlaylist " + trackName);
		String[] cols = new String[] { MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.DATA };
		Cursor p = context.getContentResolver().query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cols,
				"title=?", new String[] { trackName }, null);
		int id = 0;
		if (p != null && p.moveToFirst()) {
			id = p.getInt(p.getColumnIndex(MediaStore.Audio.Media._ID));
			p.close();
			Log.d("|||", "addToPlaylist " + id);
			String[] cols2 = new String[] { MediaStore.Audio.Playlists.Members.AUDIO_ID };
			Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
					"external", playlistId);

			Cursor p2 = context.getContentResolver().query(uri, cols2, null,
					null, null);

			Log.d("|||", "addToPlaylist " + (p2 == null));
			if (p2 != null && p2.moveToFirst()) {
				do {
					// Scans every member. A match returns early after closing p2.
					int audioId = p2.getInt(p2
							.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
					if (audioId == id) {
						result = R.string.msg_cannot_insert_into_playlist_already_exist;
						p2.close();
						return result;
					}
				} while (p2.moveToNext());
				p2.close();
				result = addToPlaylist(context, id, playlistId);
			} else {
				if (p2 != null) {
					p2.close();
				}
				// An empty or missing member list still proceeds to the append, which then gets
				// play_order 0.
				result = addToPlaylist(context, id, playlistId);
				Log.d("|||", "addToPlaylist cursor 2 null");
			}
		} else {
			Log.d("|||", "addToPlaylist cursor 1 null");
		}
		return result;
	}

	/**
	 * Removes each character in the list. For example, "a/b:c?.mp3" becomes "abc.mp3".
	 */
	private static String cleanFilename(String name) {
		String newFile = "";
		String[] strToReplace = new String[] { "<", ">", ":", "\"", "/", "\\",
				"|", "?", "*" };
		newFile = name;
		for (String str : strToReplace) {
			newFile = StringUtils.replace(newFile, str, "");
		}
		return newFile;
	}

	/**
	 * play_order is the current member count, so the track goes after the others: 3 members give
	 * 3.
	 */
	private static int addToPlaylist(Context context, int id, long playlistId) {
		int result;
		// A single aggregate column, read at index 0 as the current member count.
		String[] cols2 = new String[] { "count(*)" };
		Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
				playlistId);
		Cursor p2 = context.getContentResolver().query(uri, cols2, null, null,
				null);
		if (p2 != null && p2.moveToFirst()) {
			p2.moveToFirst();
			int base = p2.getInt(0);
			p2.close();
			ContentValues values = new ContentValues();
			values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, base);
			values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
			// A null URI from the insert is reported as "cannot insert".
			Uri uriRes = context.getContentResolver().insert(uri, values);
			if (uriRes != null) {
				result = R.string.msg_insert_into_playlist;
				return result;
			} else {
				result = R.string.msg_cannot_insert_into_playlist;
				return result;
			}
		} else {
			result = R.string.msg_cannot_insert_into_playlist;
			return result;
		}
	}

	public static Long getAlbumId(Context context, String songPath) {
		final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] { MediaStore.Audio.AudioColumns.ALBUM_ID };
		// LIKE with no added wildcards matches the path itself, though "_" or "%" inside songPath
		// still act as wildcards. The album id of the first matching row is returned.
		Cursor cursor = context.getContentResolver().query(contentUri,
				projection, MediaStore.Audio.Media.DATA + " LIKE ?",
				new String[] { songPath }, null);
		cursor.moveToFirst();
		int columnIndex = cursor.getColumnIndex(projection[0]);
		Long id = cursor.getLong(columnIndex);
		cursor.close();
		return id;
	}

	public static int getPlaylistCount(Context ctx) {
		final Uri contentUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] { MediaStore.Audio.Playlists._ID };
		// Counts every external playlist row.
		Cursor cursor = ctx.getContentResolver().query(contentUri, projection,
				null, null, null);
		int value = 0;
		if (cursor != null) {
			value = cursor.getCount();
			cursor.close();
		}
		Log.i("getPlaylistCount", "" + value);
		return value;
	}

	public static int getDownloadMediaCount(Context ctx) {
		// Counts every external audio row whose is_music flag is nonzero.
		String where = "is_music != 0";
		final Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] projection = new String[] { MediaStore.Audio.Media._ID };
		Cursor cursor = ctx.getContentResolver().query(contentUri, projection,
				where, null, null);
		int value = 0;
		if (cursor != null) {
			value = cursor.getCount();
			cursor.close();
		}
		Log.i("getPlaylistCount", "" + value);
		return value;
	}

	public static int getDownloadCount(Context ctx) {
		// Counts only download rows whose state equals the FINISHED ordinal stored by addDownload
		// and updateDownloadState.
		String where = "state" + " = "
				+ DownloadState.FINISHED.ordinal();
		final Uri contentUri = AppProvider.DOWNLOAD_URI;
		final String[] projection = new String[] { "_id" };
		Cursor cursor = ctx.getContentResolver().query(contentUri, projection,
				where, null, null);
		int value = 0;
		if (cursor != null) {
			value = cursor.getCount();
			cursor.close();
		}
		Log.i("getPlaylistCount", "" + value);
		return value;
	}
}
