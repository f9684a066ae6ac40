package com.obnonia.freemp3downloads.media.player;

import com.obnonia.freemp3downloads.media.player.Playlist.PlaylistPlaybackMode;

/**
 * The player the screens drive. One engine serves the whole app: App.getPlayerEngineInterface()
 * and PlayerService.getPlayerEngine() return the same one.
 */
public interface PlayerEngine {

	/**
	 * Plays the selected track of the open playlist, resuming it when it is paused.
	 */
	public void play();

	public void pause();

	public void stop();

	public boolean isPlaying();

	/**
	 * Moves to the next track as the playback mode says. isCompletion is true when the track
	 * played to its end: then the end of a list without repeat stops playback.
	 */
	public void next(boolean isCompletion);

	/**
	 * Moves to the previous track as the playback mode says.
	 */
	public void prev(boolean isCompletion);

	/**
	 * Selects the track at index in the playlist and plays it.
	 */
	public void skipTo(int index);

	/**
	 * Seeks the playing track, in milliseconds.
	 */
	public void seekTo(int msec);

	/**
	 * Seeks the playing track forward by msec milliseconds.
	 */
	public void forward(int msec);

	/**
	 * Seeks the playing track back by msec milliseconds.
	 */
	public void rewind(int msec);

	/**
	 * The open playlist, or null when there is none.
	 */
	public Playlist getPlaylist();

	/**
	 * Opens the playlist without playing it. An empty playlist is ignored.
	 */
	public void openPlaylist(Playlist playlist);

	public void openPlaylistAndPlay(Playlist playlist);

	public PlaylistPlaybackMode getPlaybackMode();

	public void setPlaybackMode(PlaylistPlaybackMode mode);

	public void setListener(PlayerEngineListener listener);
}
