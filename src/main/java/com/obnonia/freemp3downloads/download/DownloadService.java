/*
 * Runs track downloads as a foreground service, one at a time on a single-thread executor. An
 * ACTION_DOWNLOAD_TRACK intent, sent by DownloadManager.process or by a failure notification's
 * retry button, registers the track and queues a DownloadTask. Each task records the download in
 * the database, fetches the file, updates the database and DownloadManager, and broadcasts
 * ACTION_DONE with a result code. It then replaces its progress notification with a success or
 * retry notification. Per-track notifications use the numeric track id, apart from the fixed
 * foreground id.
 */
package com.obnonia.freemp3downloads.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.evlelix.co.R;
import com.obnonia.freemp3downloads.activity.MainActivity;
import com.obnonia.freemp3downloads.database.SqlRequest;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.util.cache.CachUtil;
import com.obnonia.freemp3downloads.util.http.DownloadFile;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadService extends Service
{
  /**
   * Holds only the latest request's id; each task keeps its own copy, so overwriting this does not
   * affect queued work.
   */
  private String trackId;
  private static final String TAG = "DownloadService";
  public static final String RESULT_CODE = "result_code";
public static final int RESULT_OK = 1;
public static final int RESULT_CANCELLED = 2;
public static final int RESULT_ERROR = 3;
public static final String ACTION_DONE = "com.obnonia.freemp3downloads.action.done";
public static final String ACTION_DOWNLOAD_TRACK = "com.obnonia.freemp3downloads.action.dowload_track";
public static final String TRACK_ID = "track_id";
public static final String TRACK = "track_parcelable";
public static final String ACTION_DOWNLOAD_TRACK_RETRY = "com.obnonia.freemp3downloads.action.dowload_track_retry";
/**
 * Fixed id for the foreground notification, so per-track notifications posted under track ids do
 * not replace it.
 */
private static final int NOTIFICATION_ID = 1000;
private NotificationManager mNotificationManager;
private ExecutorService executor;

  public IBinder onBind(Intent intent)
  {
    return null;
  }

  public void onCreate() {
    super.onCreate();
    this.mNotificationManager = ((NotificationManager)getSystemService(NOTIFICATION_SERVICE));
    // One thread means downloads run strictly in arrival order, never in parallel; later requests
    // wait in the queue.
    this.executor = Executors.newFixedThreadPool(1);
    Log.d(TAG, "DownloadService.onCreate");
  }

  public void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts the running task and discards queued ones.
    this.executor.shutdownNow();
    Log.d(TAG, "DownloadService.onDestroy");
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      Log.d(TAG, "DownloadService.onStart - " + action);
      if (action.equals(ACTION_DOWNLOAD_TRACK)) {
        this.trackId = intent.getStringExtra(TRACK_ID);
        Track track = intent.getParcelableExtra(TRACK);
        // startForeground is called on every request so the service stays in the foreground while
        // its queue runs.
        Notification notification = new Notification(R.drawable.ic_download, "", System.currentTimeMillis());
        startForeground(NOTIFICATION_ID, notification);
        if (track != null) {
          // A retry comes here straight from its notification: the track is registered again,
          // as DownloadManager.process does for the first try.
          track.setState(DownloadState.LOADING);
          DownloadManager.getInstance().addToDownloadMap(this.trackId, track);
          // The task carries its startId so that its stopSelf(startId) stops the service only when
          // no newer request has arrived.
          this.executor.execute(new DownloadTask(track, startId));
          Log.d(TAG, "DownloadService.onStartCommand id " + this.trackId + " url " + track.getDownloadUrl());
        }
  	  }
  	  else if (action.equals(ACTION_DOWNLOAD_TRACK_RETRY))
  	  {
  	    this.trackId = intent.getStringExtra(TRACK_ID);
  	    // The id must parse as a decimal integer, or parseInt throws NumberFormatException; the
  	    // parsed value is also the notification id.
  	    int notifyId = Integer.parseInt(this.trackId);
  	    Track track = intent.getParcelableExtra(TRACK);
  	    Notification notification = createNotificationLoading(track);
  	    this.mNotificationManager.notify(notifyId, notification);
  	    startForeground(NOTIFICATION_ID, notification);
  	    if (track != null) {
  	      this.executor.execute(new DownloadTask(track, startId));
  	      Log.d(TAG, "DownloadService.onStartCommand id " + this.trackId + " url " + track.getDownloadUrl());
  	    }
  	  }
  	}
  	// With START_NOT_STICKY the system does not recreate the service after its process is killed,
  	// so queued downloads are not resumed.
  	return START_NOT_STICKY;
  }

  /**
   * Waiting notification for retries, with the string resource as title, the track name as text
   * and a large icon that CachUtil looks up by artist name.
   */
  public Notification createNotificationLoading(Track track) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

    String title = track.getName();
    builder.setLargeIcon(CachUtil.getBitmapFromUrl(track.getArtistName()));
    builder.setSmallIcon(R.drawable.ic_download);
    builder.setContentTitle(getString(R.string.notification_wait));
    builder.setContentText(title);

    return builder.build();
  }

  /**
   * One download, run on the executor thread; its isDoneLoading flag is shared with the progress
   * thread that createNotification(int, int) starts.
   */
  private class DownloadTask implements Runnable
  {
    private Track track;
    private int startId;
    private volatile boolean isDoneLoading;
    /**
     * Numeric track id, used both as notification id and as the retry request code.
     */
    private int trackId;

    public DownloadTask(Track track, int startId)
    {
      this.track = track;
      this.startId = startId;
      // Parsing here makes a non-numeric id throw on the caller's thread before anything is
      // queued.
      this.trackId = Integer.parseInt(track.getId());
    }

    public void run() {
      // Posts the 0% notification and starts the simulated progress thread.
      DownloadService.this.mNotificationManager.notify(this.trackId, createNotification(0, this.trackId));

      boolean isDeleteSQLRow = false;
      boolean isSuccess = false;
      // The row is written before the download starts; if the download fails, updateDownloadState
      // deletes it again.
      boolean isSuccessSQL = SqlRequest.addDownload(DownloadService.this, this.track);
      if (isSuccessSQL) {
        DownloadFile downloadFile = new DownloadFile(DownloadService.this, this.track);
        isSuccess = downloadFile.startDownload();
        if (isSuccess) {
          this.track.setState(DownloadState.FINISHED);
          this.track.setPath(downloadFile.getDownloadedPath());
          Log.d(TAG, " success download file");
        } else {
          // A failed download loses both its row and its map entry, so the track can be requested
          // again.
          isDeleteSQLRow = true;
          this.track.setState(DownloadState.FAIL);
          Log.d(TAG, " error download file");
        }
        // Map and database are updated before the ACTION_DONE broadcast, so receivers that read
        // DownloadManager see the final state.
        updateDownloadState(this.track, isDeleteSQLRow);
        notify(isSuccess);
      } else {
        // The row was not stored: the track leaves the map, so it can be asked for again.
        this.track.setState(DownloadState.FAIL);
        DownloadManager.getInstance().updateTrackState(this.track, true);
        notify(false);
        Log.d(TAG, " error sql addDownload");
      }
      // Stops the service once the last download asked for is done.
      stopSelf(this.startId);
    }

    /**
     * On success, an existing file at a non-empty path is sent to the media scanner and the track
     * is marked local; after that the map and the database get the same outcome: on failure the
     * row is deleted, on success its state is updated.
     */
    private void updateDownloadState(Track track, boolean isDeleteSQLRow) {
      String path = track.getPath();
      if (!TextUtils.isEmpty(path)) {
        File file = new File(path);
        if (file.exists()) {
          Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
          intent.setData(Uri.fromFile(file));
          DownloadService.this.sendBroadcast(intent);
          // updateTrackState copies only state and path, so this flag does not reach the map's
          // stored track.
          track.setLocal(true);
        }
      }
      DownloadManager downloadManager = DownloadManager.getInstance();
      if (downloadManager != null) {
        downloadManager.updateTrackState(track, isDeleteSQLRow);
      }
      if (isDeleteSQLRow)
        SqlRequest.deleteTrack(DownloadService.this, track.getId());
      else
        SqlRequest.updateDownloadState(DownloadService.this, track);
    }

    private void notify(boolean isSuccess)
    {
      // Set first so the simulated progress loop stops at its next check; under the loop's lock,
      // so no progress update can land after the final notification below.
      synchronized (this) {
        this.isDoneLoading = true;
      }
      int notifyId = this.trackId;
      if (isSuccess)
        DownloadService.this.sendBroadcast(new Intent(ACTION_DONE).putExtra(RESULT_CODE, RESULT_OK));
      else {
        // Failure is reported as RESULT_CANCELLED, not RESULT_ERROR.
        DownloadService.this.sendBroadcast(new Intent(ACTION_DONE).putExtra(RESULT_CODE, RESULT_CANCELLED));
      }

      // The same id as the progress notification, so this one replaces it.
      DownloadService.this.mNotificationManager.notify(notifyId, createNotification(isSuccess, notifyId));
    }

    /**
     * Returns the 0% notification at once and starts a thread that reposts the same builder every
     * 3 s at 0, 5, …, 95%, at most 20 posts over about a minute. It never shows 100%, which only
     * the success notification does, so a slow download stays at 95%.
     */
    public Notification createNotification(int progress, final int id)
    {
      final NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);

      String title = this.track.getName();
      builder.setLargeIcon(CachUtil.getBitmapFromUrl(this.track.getArtistName()));
      builder.setSmallIcon(R.drawable.ic_download);
      builder.setContentTitle(title);
      builder.setAutoCancel(true);

      // Simulated progress: advances 5% every 3 seconds until the download finishes
      new Thread(new Runnable()
      {
        public void run()
        {
          // This check runs without the lock; the check repeated inside the synchronized block is
          // the one that rules out a post after notify().
          for (int incr = 0; (incr <= 95) && (!DownloadTask.this.isDoneLoading); incr += 5) {
            builder.setContentInfo(incr + " %");
            builder.setProgress(100, incr, false);
            synchronized (DownloadTask.this) {
              if (DownloadTask.this.isDoneLoading)
                break;
              DownloadService.this.mNotificationManager.notify(id, builder.build());
            }
            try {
              // An interrupt is only logged and the loop goes on; it ends at 95% or when loading
              // is done.
              Thread.sleep(3000L);
            } catch (InterruptedException e) {
              Log.d(TAG, "sleep failure");
            }
          }
        }
      }).start();
      return builder.build();
    }

    public Notification createNotification(boolean isSuccess, int notifyId)
    {
      NotificationCompat.Builder builder = new NotificationCompat.Builder(DownloadService.this);


      String title = this.track.getName();
      String albumName = this.track.getAlbumName();
      builder.setLargeIcon(CachUtil.getBitmapFromUrl(this.track.getArtistName()));
      builder.setSmallIcon(R.drawable.ic_download);

      if (isSuccess) {
        builder.setContentInfo("100 %");
        builder.setContentTitle(title);
        builder.setContentText(albumName);
        builder.setAutoCancel(true);

        // Tapping opens MainActivity on tab 2, reusing an existing instance through SINGLE_TOP and
        // CLEAR_TOP.
        Intent notificationIntent = new Intent(DownloadService.this, MainActivity.class).putExtra(MainActivity.SWITCH_TO_TAB, 2);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and no flags, all success notifications share one PendingIntent, and
        // each carries the same extra.
        PendingIntent contentIntent = PendingIntent.getActivity(DownloadService.this, 0, notificationIntent, 0);
        builder.setContentIntent(contentIntent);
      } else {
        builder.setContentTitle(DownloadService.this.getString(R.string.notification_fail_to_load_file));
        builder.setContentText(title);

        // The track goes out in its FAIL state; onStartCommand sets it back to LOADING when the
        // retry arrives.
        Intent intent = new Intent(DownloadService.this, DownloadService.class).putExtra(TRACK_ID, this.track.getId()).putExtra(TRACK, (Parcelable) this.track);

        // Retry uses the first-request action, so it passes through the same registration and
        // queueing path.
        intent.setAction(ACTION_DOWNLOAD_TRACK);
        // The request code is the track's, so each failed track keeps its own retry.
        PendingIntent pendingIntent = PendingIntent.getService(DownloadService.this, notifyId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // FLAG_CANCEL_CURRENT on the pending intent discards an older one for the same track, so
        // the button sends the newest parcelled copy.
        builder.addAction(R.drawable.ic_download, DownloadService.this.getString(R.string.notification_retry_load_file), pendingIntent);
      }

      return builder.build();
    }
  }
}
