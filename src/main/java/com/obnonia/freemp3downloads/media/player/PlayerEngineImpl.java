/*
 * Plays the open Playlist through one MediaPlayer at a time and reports to two listeners: the
 * screen's, which screens swap, and PlayerService's, set by the service. Each new track goes
 * through prepare, which releases the old player, announces the track, starts PlayerService and
 * prepares a fresh MediaPlayer asynchronously. onPrepared then starts it, and onStarted begins the
 * once-a-second progress loop on the main-thread handler. When a track completes, next(true) picks
 * the following one by the Playlist's rules, and the end of a list without repeat calls stop.
 * releasePlayer resets mediaPlayer, playerTrack and isPrepared together, so all three describe the
 * same player.
 */
package com.obnonia.freemp3downloads.media.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.media.player.Playlist.PlaylistPlaybackMode;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.App;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist through android.media.MediaPlayer. The selected track is prepared from its
 * local file when there is one, else from its stream URL; when it ends, the next one starts as
 * the playback mode says. The screen's listener and PlayerService's listener hear of every
 * change, on the main thread.
 */
public class PlayerEngineImpl implements PlayerEngine {

	private static final String TAG = "PlayerEngineImpl";

	private final Context ctx;
	/**
	 * Bound to the main looper, so the progress loop and its listener calls run on the main thread
	 * whichever thread built the engine.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer mediaPlayer;
	/** The track mediaPlayer holds. */
	private Track playerTrack;
	/**
	 * False from prepare until onPrepared fires; the calls that need a prepared player check it
	 * first.
	 */
	private boolean isPrepared;
	private Playlist playlist;
	private PlayerEngineListener listener;
	private PlayerEngineListener serviceListener;

	/**
	 * Sends the position in whole seconds (61500 ms gives 61) to the screen listener only, and
	 * reposts itself only while playing. onStarted removes any pending copy before posting, and
	 * pause and releasePlayer remove it, so at most one copy runs.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (isPlaying()) {
				int seconds = mediaPlayer.getCurrentPosition() / 1000;
				if (listener != null) {
					listener.onTrackProgress(seconds);
				}
				handler.postDelayed(this, 1000);
			}
		}
	};

	public PlayerEngineImpl(Context ctx) {
		this.ctx = ctx;
	}

	@Override
	public void setListener(PlayerEngineListener listener) {
		this.listener = listener;
	}

	/**
	 * PlayerService's listener, kept apart from the screen's, which screens replace and clear.
	 */
	public void setServiceListener(PlayerEngineListener serviceListener) {
		this.serviceListener = serviceListener;
	}

	@Override
	public Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public void openPlaylist(Playlist playlist) {
		// A null or empty playlist leaves the open one in place. The player is not released, so if
		// the same Track object is selected afterwards, play() resumes it instead of preparing
		// again.
		if (playlist != null && !playlist.isEmpty()) {
			this.playlist = playlist;
		}
	}

	@Override
	public void openPlaylistAndPlay(Playlist playlist) {
		if (playlist != null && !playlist.isEmpty()) {
			releasePlayer();
			this.playlist = playlist;
			play();
		}
	}

	@Override
	public void play() {
		if (playlist == null || playlist.isEmpty()) {
			return;
		}
		Track track = playlist.getSelectedTrack();
		// Compares identity, not equality: only the very Track object the player was prepared with
		// counts as the same track.
		if (mediaPlayer != null && playerTrack == track) {
			// The same track: resume it, or let the pending prepare start it.
			if (isPrepared && !mediaPlayer.isPlaying()) {
				mediaPlayer.start();
				onStarted();
			}
			return;
		}
		prepare(track);
	}

	@Override
	public void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
			handler.removeCallbacks(progressRunnable);
			if (listener != null) {
				listener.onTrackPause();
			}
			if (serviceListener != null) {
				serviceListener.onTrackPause();
			}
		}
	}

	@Override
	public void stop() {
		releasePlayer();
		if (listener != null) {
			listener.onTrackStop();
		}
		if (serviceListener != null) {
			serviceListener.onTrackStop();
		}
	}

	@Override
	public boolean isPlaying() {
		// False while a prepare is pending, because isPrepared is still false then.
		return mediaPlayer != null && isPrepared && mediaPlayer.isPlaying();
	}

	@Override
	public void next(boolean isCompletion) {
		if (playlist == null) {
			return;
		}
		// With no next track and no repeat, a user's next (isCompletion false) changes nothing,
		// while a finished track stops playback.
		if (playlist.selectNext()) {
			prepare(playlist.getSelectedTrack());
		} else if (isCompletion) {
			// The end of a list without repeat.
			stop();
		}
	}

	@Override
	public void prev(boolean isCompletion) {
		// isCompletion is not read here; at the first track without repeat nothing changes.
		if (playlist != null && playlist.selectPrev()) {
			prepare(playlist.getSelectedTrack());
		}
	}

	@Override
	public void skipTo(int index) {
		if (playlist != null) {
			// select ignores an index outside the list, and then the current track is prepared
			// again from its start.
			playlist.select(index);
			prepare(playlist.getSelectedTrack());
		}
	}

	@Override
	public void seekTo(int msec) {
		if (mediaPlayer != null && isPrepared) {
			// Clamped to the track: at 3000 ms, rewind(5000) asks for -2000 and seeks to 0, and
			// forward past the end seeks to the duration.
			mediaPlayer.seekTo(Math.max(0, Math.min(msec, mediaPlayer.getDuration())));
		}
	}

	@Override
	public void forward(int msec) {
		if (mediaPlayer != null && isPrepared) {
			seekTo(mediaPlayer.getCurrentPosition() + msec);
		}
	}

	@Override
	public void rewind(int msec) {
		if (mediaPlayer != null && isPrepared) {
			seekTo(mediaPlayer.getCurrentPosition() - msec);
		}
	}

	@Override
	public PlaylistPlaybackMode getPlaybackMode() {
		if (playlist == null) {
			return PlaylistPlaybackMode.NORMAL;
		}
		return playlist.getPlaylistPlaybackMode();
	}

	@Override
	public void setPlaybackMode(PlaylistPlaybackMode mode) {
		if (playlist != null) {
			playlist.setPlaylistPlaybackMode(mode);
		}
	}

	/**
	 * The audio session of the prepared track, -1 when there is none.
	 */
	public int getAudioSessionId() {
		return mediaPlayer == null ? -1 : mediaPlayer.getAudioSessionId();
	}

	/**
	 * A local file that exists plays from disk; anything else streams, with a client id.
	 */
	private String getSource(Track track) {
		String path = track.getPath();
		if (!TextUtils.isEmpty(path) && new File(path).exists()) {
			return path;
		}
		// Anything without an existing local file, including a path whose file was deleted,
		// streams from the URL with the SoundCloud client id appended as a query.
		return track.getStreamUrl() + "?client_id=" + SoundcloudAPI.getClientId();
	}

	private void prepare(final Track track) {
		releasePlayer();
		if (listener != null) {
			listener.onTrackChanged(track);
		}
		if (serviceListener != null) {
			serviceListener.onTrackChanged(track);
		}
		// PlayerService runs while there is playback; it keeps the widget up to date.
		ctx.startService(new Intent(ctx, PlayerService.class));

		mediaPlayer = new MediaPlayer();
		playerTrack = track;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Ignores a callback from a player that has since been replaced, so a slow earlier
				// prepare cannot start over the current track.
				if (mp != mediaPlayer) {
					return;
				}
				isPrepared = true;
				App.getInstance().getMyEqualizer();
				mp.start();
				onStarted();
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp == mediaPlayer) {
					// Only the current player advances the list, and the finished track counts as
					// a completion, so the end of a list without repeat stops playback.
					next(true);
				}
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (listener != null) {
					listener.onTrackBuffering(percent);
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "MediaPlayer error " + what + " " + extra);
				onStreamError();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener and move on to the next track.
				return true;
			}
		});
		try {
			mediaPlayer.setDataSource(getSource(track));
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			Log.e(TAG, "cannot play " + track.getName(), e);
			onStreamError();
		} catch (RuntimeException e) {
			Log.e(TAG, "cannot play " + track.getName(), e);
			onStreamError();
		}
	}

	private void onStarted() {
		handler.removeCallbacks(progressRunnable);
		handler.post(progressRunnable);
		if (listener != null) {
			listener.onTrackStart();
		}
		if (serviceListener != null) {
			serviceListener.onTrackStart();
		}
	}

	private void onStreamError() {
		releasePlayer();
		if (listener != null) {
			listener.onTrackStreamError();
		}
		// The service hears a stop rather than an error, which makes it redraw the widget and stop
		// itself.
		if (serviceListener != null) {
			serviceListener.onTrackStop();
		}
	}

	private void releasePlayer() {
		handler.removeCallbacks(progressRunnable);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Reset along with the player, so no state from a released player outlives it.
		playerTrack = null;
		isPrepared = false;
	}
}
