/*
 * Deletes a track in the background: it removes the track's database row and then, only if that
 * removal reports success, deletes the file at the given path. A download-table track is also
 * dropped from DownloadManager's shared map. Callers pass the id, path and media-store flag as
 * intent extras.
 */
package com.obnonia.freemp3downloads.download;

import android.app.IntentService;
import android.content.Intent;

import com.obnonia.freemp3downloads.database.SqlRequest;

import java.io.File;

public class DownloadDeleteService extends IntentService
{
public static final String TRACK_PATH = "trackPath";
public static final String TRACK_ID = "trackId";
private static final String TAG = "DownloadDeleteService";

  public static final String MEDIA_STORE = "track_media_store";
public DownloadDeleteService(String name)
  {
    // The name argument is ignored; both constructors give the worker thread the same name.
    super("DownloadDeleteService");
  }

  public DownloadDeleteService()
  {
    super("DownloadDeleteService");
  }

protected void onHandleIntent(Intent intent)
  {
    String trackId = intent.getStringExtra(TRACK_ID);
    String trackPath = intent.getStringExtra(TRACK_PATH);
    // A missing flag reads as false, so the track is handled as a download.
    boolean isMediaStore = intent.getBooleanExtra(MEDIA_STORE, false);
    boolean isSuccess;
    // Media-store tracks only lose their media row; other tracks also leave the download map, so
    // process can start them again.
    if (!isMediaStore) {
      isSuccess = SqlRequest.deleteTrack(getApplicationContext(), trackId);
      if (isSuccess) {
        DownloadManager dm = DownloadManager.getInstance();
        // getInstance stays null until DownloadManager.createInstance has run.
        if (dm != null)
          dm.remove(trackId);
      }
    }
    else
    {
      isSuccess = SqlRequest.deleteMediaTrack(getApplicationContext(), trackId);
    }

    // Without a path only the row is removed and the file stays on disk.
    if ((isSuccess) && (trackPath != null)) {
      new File(trackPath).delete();
    }
  }
}
