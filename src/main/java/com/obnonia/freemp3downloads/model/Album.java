package com.obnonia.freemp3downloads.model;

/**
 * An album list item as shown by TopAlbumAdapter: its cover address, its title and the name of
 * the user who published it.
 */
public class Album {

	private String title;
	private String userName;
	private String artworkUrl;

	public Album(String title, String userName, String artworkUrl) {
		this.title = title;
		this.userName = userName;
		this.artworkUrl = artworkUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getUserName() {
		return userName;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

}
