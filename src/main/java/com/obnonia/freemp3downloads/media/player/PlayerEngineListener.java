package com.obnonia.freemp3downloads.media.player;

import com.obnonia.freemp3downloads.model.Track;

/**
 * What the player engine tells the screen that listens to it. Calls come on the main thread.
 */
public interface PlayerEngineListener {

	/**
	 * Playback of the selected track has started. The return value is not used yet.
	 */
	public boolean onTrackStart();

	/**
	 * Another track was selected; it is about to be prepared.
	 */
	public void onTrackChanged(Track playlistEntry);

	/**
	 * The playing position, in whole seconds.
	 */
	public void onTrackProgress(int seconds);

	/**
	 * How much of a streamed track is buffered, in percent.
	 */
	public void onTrackBuffering(int percent);

	public void onTrackStop();

	public void onTrackPause();

	/**
	 * The selected track could not be played.
	 */
	public void onTrackStreamError();
}
