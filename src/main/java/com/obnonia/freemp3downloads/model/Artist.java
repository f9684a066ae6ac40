package com.obnonia.freemp3downloads.model;

/**
 * An artist list item. VKFragment compares artists by their lower-cased name when it drops
 * duplicates.
 */
public class Artist {

	private String name;

	public Artist(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
