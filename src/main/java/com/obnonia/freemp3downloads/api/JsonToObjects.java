/*
 * Turns JSON text returned by the SoundCloud API into Track objects. getTracks parses a JSON array
 * of track objects and copies each field into a Track, using the key strings held in Names. It
 * also derives a duration in seconds and a downloadable flag, and lets a nested user object
 * replace the top-level user fields. dumpList can log the finished list. getSecretToken reads one
 * field from a single JSON object, and both methods are static with no state kept between calls.
 */
package com.obnonia.freemp3downloads.api;

import android.text.TextUtils;
import android.util.Log;

import com.obnonia.freemp3downloads.model.Track;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonToObjects {
    private final static String TAG = null;

    /**
     * JSON key names shared with other code; ID and DURATION are private, so only this class can
     * read those two keys.
     */
    public static class Names {

        public static final String TITLE = "title";
        private static final String ID = "id";
        public static final String USER_ID = "user_id";
        public static final String USERNAME = "username";
        public static final String USER = "user";
        public static final String URI = "uri";
        public static final String USER_URI = "user_uri";
        public static final String PERMALINK_URL = "permalink_url";
        public static final String AVATAR_URL = "avatar_url";
        public static final String COUNTRY = "country";
        public static final String FULLNAME = "full_name";
        public static final String CITY = "city";
        public static final String DESCRIPTION = "description";
        public static final String ONLINE = "online";
        public static final String TRACK_COUNT = "track_count";
        public static final String STREAMABLE = "streamable";
        public static final String DOWNLOADABLE = "downloadable";
        public static final String DOWNLOAD_URL = "download_url";
        public static final String STREAM_URL = "stream_url";
        public static final String TAG_LIST = "tag_list";
        public static final String SHARING = "sharing";
        public static final String PERMALINK = "permalink";
        private static final String DURATION = "duration";
        public static final String ARTWORK_URL = "artwork_url";
        public static final String GENRE = "genre";
        public static final String RELEASE_MONTH = "release_month";
        public static final String RELEASE_YEAR = "release_year";
        public static final String RELEASE_DAY = "release_day";
        public static final String FAVORITING_COUNT = "favoritings_count";
        public static final String COMMENT_COUNT = "comment_count";
        public static final String PLAYBACK_COUNT = "playback_count";
        public static final String DOWNLOAD_COUNT = "download_count";
        public static final String LABEL_ID = "label_id";
        public static final String TRACK_TYPE = "track_type";
        public static final String CREATED_AT = "created_at";
        public static final String STATE = "state";
        public static final String EMBEDDABLE_BY = "embeddable_by";
        public static final String ORIGINAL_FORMAT = "original_format";
        public static final String ORIGINAL_CONTENT_SIZE = "original_content_size";
        public static final String FOLLOWERS_COUNT = "followers_count";
        public static final String FOLLOWINGS_COUNT = "followings_count";
        public static final String PUBLIC_FAVORITES_COUNT = "public_favorites_count";
        public static final String VIDEO_URL = "video_url";
        public static final String USER_FAVORITE = "user_favorite";
        public static final String FAVORITE_COUNT = "favorite_count";
        public static final String PLAYLIST_COUNT = "playlist_count";
        public static final String PLAYLIST_TYPE = "playlist_type";
        public static final String BODY = "body";
        public static final String TIMESTAMP = "timestamp";
        public static final String COMMENTABLE = "commentable";
        public static final String SECRET_TOKEN = "secret_token";
        public static final String KIND = "kind";
        /**
         * Built once, when Names is first initialised, so it captures SoundcloudAPI.CLIENT_ID as
         * it is at that moment; later assignments to that public field do not change this string.
         */
        public static final String CLIENT_ID_STR = "?client_id=" + SoundcloudAPI.CLIENT_ID;
    }

    /**
     * Logs the main fields of every track as one block per track, then a closing separator line;
     * getTracks calls it only when isDump is true, after the whole list is built.
     */
    private static void dumpList(List<Track> list) {
        for (Track track : list) {
            Log.i(TAG, "dumpList");
            Log.i(TAG, "id " + track.getId());
            Log.i(TAG, "name " + track.getName());
            Log.i(TAG, "genre " + track.getGenreName());
            Log.i(TAG, "download " + track.getDownloadUrl());
            Log.i(TAG, "stream " + track.getStreamUrl());
            Log.i(TAG, "art " + track.getArtworkUrl());
            Log.i(TAG, "-----------------");
        }
        Log.i(TAG, "-----------");
    }

    /**
     * Returns a new list with one Track per array element, in array order, or null when json is
     * null or does not parse as a JSON array, since the JSONException is only printed. Missing
     * string fields come back from optString as empty strings and missing numbers from optInt as
     * 0, so a sparse object still yields a Track.
     */
    public static List<Track> getTracks(String json, boolean isDump) {
        List<Track> list = null;
        if (json != null) {
            try {
                Log.i("getTracks", json);
                // The constructor throws for text that is not a JSON array before list is
                // assigned, so the caller then receives null rather than an empty list.
                JSONArray arr = new JSONArray(json);
                list = new ArrayList<Track>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject current = arr.optJSONObject(i);
                    Track track = new Track();
                    track.setId(current.optString(Names.ID));
                    track.setUserId(current.optString(Names.USER_ID));
                    track.setName(current.optString(Names.TITLE));
                    track.setUri(current.optString(Names.URI));
                    track.setUserName(current.optString(Names.USERNAME));
                    track.setUserUri(current.optString(Names.USER_URI));
                    track.setAvatarUrl(current.optString(Names.AVATAR_URL));
                    // An explicit JSON null reads as a missing address, not as the text "null".
                    track.setDownloadUrl(current.isNull(Names.DOWNLOAD_URL) ? "" : current.optString(Names.DOWNLOAD_URL));
                    // Kept in a local so the downloadable check below can test the same value that
                    // was stored on the track.
                    String streamUrl = current.isNull(Names.STREAM_URL) ? "" : current.optString(Names.STREAM_URL);
                    track.setStreamUrl(streamUrl);
                    track.setVideoUrl(current.optString(Names.VIDEO_URL));
                    track.setDescription(current.optString(Names.DESCRIPTION));
                    track.setEmbeddableBy(current.optString(Names.EMBEDDABLE_BY));
                    String origFormat = current.optString(Names.ORIGINAL_FORMAT);
                    track.setOriginalFormat(origFormat);

                    // only streamable tracks in a supported audio/video format can be downloaded
                    if (!TextUtils.isEmpty(origFormat) && !TextUtils.isEmpty(streamUrl)) {
                        // Example: original_format "MP3" with a non-empty stream_url gives true,
                        // because the comparison ignores case; "wav" gives false, and an empty
                        // format or empty stream_url gives false through the else branch.
                        boolean downloadable = false;
                        if (track.getOriginalFormat().equalsIgnoreCase("mp3") || track.getOriginalFormat().equalsIgnoreCase("mp4")
                                || track.getOriginalFormat().equalsIgnoreCase("3gp") || track.getOriginalFormat().equalsIgnoreCase("m4a")) {
                            downloadable = true;
                        }
                        track.setDownloadable(downloadable);
                    } else {
                        track.setDownloadable(false);
                    }

                    track.setArtworkUrl(current.isNull(Names.ARTWORK_URL) ? "" : current.optString(Names.ARTWORK_URL));
                    track.setGenreName(current.optString(Names.GENRE));
                    track.setTrackType(current.optString(Names.TRACK_TYPE));
                    track.setCreatedAt(current.optString(Names.CREATED_AT));
                    // Duration arrives in milliseconds and is stored as whole seconds by integer
                    // division, so 215999 becomes 215; a missing key reads as 0 and stores 0.
                    Integer duration = current.optInt(Names.DURATION);
                    if (duration != null) {
                        track.setDuration(duration / 1000);
                    }
                    track.setReleaseMonth(current.optInt(Names.RELEASE_MONTH));
                    track.setReleaseYear(current.optInt(Names.RELEASE_YEAR));
                    track.setReleaseDay(current.optInt(Names.RELEASE_DAY));

                    // When a nested user object is present, its id, username and avatar replace
                    // the top-level user_id, username and avatar_url set above. The artist name is
                    // taken only from here, so it stays unset for a track without a user object.
                    JSONObject user = current.optJSONObject(Names.USER);
                    if (user != null) {
                        track.setUserId(user.optString(Names.ID));
                        track.setUserName(user.optString(Names.USERNAME));
                        track.setArtistName(user.optString(Names.USERNAME));
                        track.setAvatarUrl(user.optString(Names.AVATAR_URL));
                    }

                    // Each counter reads as 0 when its key is absent or not a number.
                    track.setDownloadCount(current.optInt(Names.DOWNLOAD_COUNT));
                    track.setCommentCount(current.optInt(Names.COMMENT_COUNT));
                    track.setPlaybackCount(current.optInt(Names.PLAYBACK_COUNT));
                    track.setFavoritingsCount(current.optInt(Names.FAVORITING_COUNT));
                    track.setOriginalContentSize(current.optInt(Names.ORIGINAL_CONTENT_SIZE));
                    track.setUserFavorite(current.optInt(Names.USER_FAVORITE));

                    list.add(track);
                }
                if (isDump) {
                    dumpList(list);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns the secret_token field of a single JSON object: an empty string when the key is
     * absent, and null when the text does not parse as an object.
     */
    public static String getSecretToken(String json) {
        String secretToken = null;
        try {
            JSONObject obj = new JSONObject(json);
            secretToken = obj.optString(Names.SECRET_TOKEN);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return secretToken;
    }
}
