/*
 * Looks up an artist image URL through the Last.fm web service. Both lookup methods send the same
 * artist.search query limited to one result through Caller.doGet and pass the JSON text to a
 * parser. The two parsers differ only in which size label they pick from the artist's image list:
 * "extralarge" or "mega". Encoding, HTTP and JSON failures all end in a null return rather than an
 * exception, so callers must treat null as no image.
 */
package com.obnonia.freemp3downloads.media.cover;

import com.obnonia.freemp3downloads.util.error.WSError;
import com.obnonia.freemp3downloads.util.http.Caller;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class LastFMApi {

    private static final String API_KEY = "YOUR_LASTFM_API_KEY";
    private static final String TAG = LastFMApi.class.getSimpleName();
    /**
     * Each request URL is URL_START, then the method parameters, then URL_END, which appends the
     * key and asks for JSON output.
     */
    public static final String URL_START = "http://ws.audioscrobbler.com/2.0/?";
    public static final String URL_END = "&api_key=" + API_KEY + "&format=json";
    public static final String charset = "UTF-8";

    /**
     * Returns the "extralarge" image URL for the first match of name, or null. The name is
     * URL-encoded as UTF-8, so "Daft Punk" goes into the query as "Daft+Punk".
     */
    public static String getSmallCoverUrlArtist(String name) {
        String url, imageUrl = null;
        try {
            url = URL_START + "method=artist.search&artist=" + URLEncoder.encode(name, charset) + "&limit=1"  + URL_END ;
            try {
                String json = Caller.doGet(url);
                imageUrl = getImageUrlArtist(json);
            } catch (WSError e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException ignored) {

        }
        return imageUrl;
    }

    /**
     * Sends the same request as getSmallCoverUrlArtist, but parses it with getImageUrlArtistBig to
     * take the "mega" image.
     */
    public static String getBigCoverUrlArtist(String name) {
        String url, imageUrl = null;
        try {
            url = URL_START + "method=artist.search&artist=" + URLEncoder.encode(name, charset) + "&limit=1"  + URL_END ;
            try {
                String json = Caller.doGet(url);
                imageUrl = getImageUrlArtistBig(json);
            } catch (WSError e) {
                e.printStackTrace();
            }
        } catch (UnsupportedEncodingException ignored) {

        }
        return imageUrl;
    }

    /**
     * Walks results, then artistmatches, then artist, then image, and returns the "#text" of the
     * first entry whose size equals "extralarge", ignoring case. A missing inner level yields
     * null. If "results" itself is missing, the chained call throws, and the catch also turns that
     * into null.
     */
    public static String getImageUrlArtist(String json) {
        String url = null;
        JSONObject obj;
        if (json != null) {
            try {
                obj = new JSONObject(json).optJSONObject("results").optJSONObject("artistmatches");
                if (obj != null) {
                    obj = obj.optJSONObject("artist");
                    if (obj != null) {
                        JSONArray arr = obj.optJSONArray("image");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject c = arr.getJSONObject(i);
                                // getString throws when an entry lacks "size", which ends the
                                // whole scan in the catch rather than skipping only that entry.
                                if (c.getString("size").equalsIgnoreCase("extralarge")) {
                                    url = c.getString("#text");
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }

    /**
     * Does the same walk as getImageUrlArtist but matches size "mega".
     */
    public static String getImageUrlArtistBig(String json) {
        String url = null;
        JSONObject obj;
        if (json != null) {
            try {
                obj = new JSONObject(json).optJSONObject("results").optJSONObject("artistmatches");
                if (obj != null) {
                    obj = obj.optJSONObject("artist");
                    if (obj != null) {
                        JSONArray arr = obj.optJSONArray("image");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject c = arr.getJSONObject(i);
                                if (c.getString("size").equalsIgnoreCase("mega")) {
                                    url = c.getString("#text");
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return url;
    }
}
