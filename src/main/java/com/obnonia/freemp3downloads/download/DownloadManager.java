/*
 * Holds the process-wide record of downloads, keyed by track id, in one concurrent map owned by a
 * single instance; createInstance must run before getInstance returns non-null. process marks a
 * track LOADING, stores it and starts DownloadService with a parcelled copy. The service and
 * DownloadDeleteService later update or remove the entry. While a track is in the map, process
 * will not start it again, so the map both reports state to the UI and blocks duplicate downloads.
 */
package com.obnonia.freemp3downloads.download;

import android.app.Application;
import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.model.Track;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager
{
  private static final String TAG = "DownloadManager";
  /**
   * Assigned in the constructor, so it stays null until createInstance runs; some callers check
   * for that.
   */
  private static volatile DownloadManager instance;
  private final Application ctx;
  private ConcurrentHashMap<String, Track> downloadMap;

  public static DownloadManager getInstance()
  {
    return instance;
  }

  private DownloadManager(Application app) {
    instance = this;
    this.ctx = app;
    this.downloadMap = new ConcurrentHashMap<String, Track>();
    Log.d(TAG, "DownloadManager create");
  }

  public void process(Track track, ImageButton ib, RotateAnimation rotateAnim) {
    // A track already loading, finished or failed keeps its entry and is not started again until
    // it is removed.
    if (!isFound(track)) {
      ib.setBackgroundResource(R.drawable.ic_rest);
      ib.startAnimation(rotateAnim);
      track.setState(DownloadState.LOADING);
      String trackId = track.getId();
      // If another thread stored the id after the isFound check, putIfAbsent keeps that first
      // entry.
      this.downloadMap.putIfAbsent(trackId, track);
      Intent intent = new Intent(DownloadService.ACTION_DOWNLOAD_TRACK);
      intent.putExtra(DownloadService.TRACK_ID, trackId);
      // Track must implement Parcelable, or this cast throws ClassCastException.
      intent.putExtra(DownloadService.TRACK, (Parcelable) track);
      this.ctx.startService(intent);
    }
  }

  public boolean isFound(Track track) {
    return this.downloadMap.containsKey(track.getId());
  }

  public static void createInstance(Application app)
  {
    new DownloadManager(app);
  }

  public void addToDownloadMap(String id, Track downloadTrack) {
    // NOT_START tracks are never stored, so the map holds only tracks that have been started.
    if (downloadTrack.getState() != DownloadState.NOT_START)
      this.downloadMap.putIfAbsent(id, downloadTrack);
  }

  public Track getFromDownloadMap(String id)
  {
    return this.downloadMap.get(id);
  }

  /**
   * Copies the stored state onto the given track; a track absent from the map gets NOT_START.
   */
  public DownloadState setDownloadState(Track track) {
    DownloadState result = DownloadState.NOT_START;
    Track storedTrack = this.downloadMap.get(track.getId());
    if (storedTrack != null) {
      result = storedTrack.getState();
    }
    track.setState(result);
    return result;
  }

  public Track remove(String trackId) {
    return this.downloadMap.remove(trackId);
  }

  /**
   * Maps codes 1, 2 and 3 to LOADING, FINISHED and FAIL; any other value, 0 included, gives
   * NOT_START, and IMPOSSIBLE is never returned.
   */
  public DownloadState getState(int state) {
    DownloadState result = DownloadState.NOT_START;
    switch (state) {
	  case 1 :
        result = DownloadState.LOADING;
        break;
	  case 2 :
        result = DownloadState.FINISHED;
        break;
	  case 3 :
        result = DownloadState.FAIL;
    }

    return result;
  }

  /**
   * The stored object may be a different instance from the one passed in (the service works on a
   * parcelled copy), so state and a non-null path are copied onto it rather than replacing it.
   */
  public void updateTrackState(Track track, boolean isDeleteSQLRow) {
    if (isDeleteSQLRow)
      this.downloadMap.remove(track.getId());
    else {
      Track storedTrack = this.downloadMap.get(track.getId());
      if (storedTrack != null) {
        storedTrack.setState(track.getState());
        String path = track.getPath();
        if (path != null)
          storedTrack.setPath(path);
      }
    }
  }

  public boolean isFoundByName(Track track)
  {
    boolean result = false;
    String trackName = track.getName();

    // Linear scan with an exact, case-sensitive name comparison.
    for (Map.Entry<String, Track> element : this.downloadMap.entrySet()) {
      if (element.getValue().getName().equals(trackName)) {
        result = true;
        break;
      }
    }
    return result;
  }

  /**
   * Returns a new HashMap keyed by lowercased name; two tracks whose names differ only in case
   * collapse into one entry, and iteration order decides which one is kept.
   */
  public Map<String, Track> getMapByName() {
    HashMap<String, Track> map = new HashMap<String, Track>();

    for (Map.Entry<String, Track> element : this.downloadMap.entrySet()) {
      String key = element.getValue().getName().toLowerCase();

	map.put(key, element.getValue());
    }

    return map;
  }

  public Track getTrack(String id)
  {
    return this.downloadMap.get(id);
  }
}
