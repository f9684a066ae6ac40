package com.obnonia.freemp3downloads.fragments;

import com.obnonia.freemp3downloads.model.Track;

/**
 * Base for the screens that list tracks loaded page by page (genre, search, album and artist).
 */
public abstract class TrackFragment extends VKFragment<Track> {

	public TrackFragment() {
		super();
	}

}
