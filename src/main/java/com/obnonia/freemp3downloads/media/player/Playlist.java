package com.obnonia.freemp3downloads.media.player;

import com.obnonia.freemp3downloads.model.Track;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks the engine plays, in playing order, and the selected one. Shuffling reorders the
 * list itself; repeat makes the ends of the list wrap round. Serializable so App can keep it
 * across launches.
 */
public class Playlist implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum PlaylistPlaybackMode {
		NORMAL, SHUFFLE, REPEAT, SHUFFLE_AND_REPEAT
	}

	private ArrayList<Track> tracks = new ArrayList<Track>();
	private int selected = 0;
	private boolean isRepeat;
	private PlaylistPlaybackMode mode = PlaylistPlaybackMode.NORMAL;

	public void addTracks(List<Track> list) {
		tracks.addAll(list);
	}

	public boolean isEmpty() {
		return tracks.isEmpty();
	}

	public int size() {
		return tracks.size();
	}

	/**
	 * The selected track, or null for an empty playlist.
	 */
	public Track getSelectedTrack() {
		if (tracks.isEmpty()) {
			return null;
		}
		return tracks.get(selected);
	}

	public int getSelectedIndex() {
		return selected;
	}

	/**
	 * Selects the track at index; an index outside the list is ignored.
	 */
	public void select(int index) {
		if (index >= 0 && index < tracks.size()) {
			selected = index;
		}
	}

	/**
	 * Moves the selection one forward. At the last track it wraps to the first with repeat, and
	 * otherwise stays and returns false.
	 */
	public boolean selectNext() {
		if (selected < tracks.size() - 1) {
			selected++;
			return true;
		}
		if (isRepeat && !tracks.isEmpty()) {
			selected = 0;
			return true;
		}
		return false;
	}

	/**
	 * Moves the selection one back. At the first track it wraps to the last with repeat, and
	 * otherwise stays and returns false.
	 */
	public boolean selectPrev() {
		if (selected > 0) {
			selected--;
			return true;
		}
		if (isRepeat && !tracks.isEmpty()) {
			selected = tracks.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Puts the tracks in a random order. The selection keeps its index.
	 */
	public void shuffle() {
		Collections.shuffle(tracks);
	}

	public void setRepeat(boolean isRepeat) {
		this.isRepeat = isRepeat;
	}

	public PlaylistPlaybackMode getPlaylistPlaybackMode() {
		return mode;
	}

	/**
	 * Sets the mode and the repeat flag that goes with it.
	 */
	public void setPlaylistPlaybackMode(PlaylistPlaybackMode mode) {
		this.mode = mode;
		isRepeat = mode == PlaylistPlaybackMode.REPEAT
				|| mode == PlaylistPlaybackMode.SHUFFLE_AND_REPEAT;
	}
}
