/*
 * Holds one track's metadata in plain fields that are filled through setters and read back through
 * getters. Parceling does not write fields one by one: writeToParcel puts the whole object into
 * the parcel through Java serialization, and CREATOR reads it back as a new Track. Because of
 * this, every field, including the download state and the local path, survives a trip through an
 * intent exactly as it survives being saved to a file. A new Track starts in
 * DownloadState.NOT_START with every other field at its Java default.
 */
package com.obnonia.freemp3downloads.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obnonia.freemp3downloads.download.DownloadState;

import java.io.Serializable;

/**
 * One track, as JsonToObjects reads it from the API or the fragments build it from a cursor.
 * Parcelable so DownloadManager can hand it to DownloadService in an intent, Serializable so
 * App can save a playlist of tracks.
 */
public class Track implements Parcelable, Serializable {

	/**
	 * Streams written under a different value fail to deserialize, so keep this value when fields
	 * are added. Fields that an older stream lacks then read back as null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String userId;
	private String name;
	private String uri;
	private String userName;
	private String userUri;
	private String avatarUrl;
	private String downloadUrl;
	private String streamUrl;
	private String videoUrl;
	private String description;
	private String embeddableBy;
	private String originalFormat;
	private boolean downloadable;
	private String artworkUrl;
	private String genreName;
	private String trackType;
	private String createdAt;
	/** In seconds. */
	private int duration;
	private int releaseMonth;
	private int releaseYear;
	private int releaseDay;
	private int downloadCount;
	private int commentCount;
	private int playbackCount;
	private int favoritingsCount;
	private int originalContentSize;
	private int userFavorite;
	private String artistId;
	private String artistName;
	private String albumId;
	private String albumName;
	/** The local file, once downloaded or when the track comes from the phone. */
	private String path;
	/**
	 * True when the track is one of the phone's own files and not an API result.
	 */
	private boolean local;
	/**
	 * Serialized along with the rest of the track, so a parceled copy arrives with the state it
	 * had when it was written.
	 */
	private DownloadState state = DownloadState.NOT_START;

	/**
	 * No fields are set here. Strings stay null, the counts and duration stay 0 and downloadable
	 * stays false until a setter runs.
	 */
	public Track() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserUri(String userUri) {
		this.userUri = userUri;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getStreamUrl() {
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl) {
		this.streamUrl = streamUrl;
	}

	public void setVideoUrl(String videoUrl) {
		this.videoUrl = videoUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEmbeddableBy(String embeddableBy) {
		this.embeddableBy = embeddableBy;
	}

	public String getOriginalFormat() {
		return originalFormat;
	}

	public void setOriginalFormat(String originalFormat) {
		this.originalFormat = originalFormat;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}

	public String getArtworkUrl() {
		return artworkUrl;
	}

	public void setArtworkUrl(String artworkUrl) {
		this.artworkUrl = artworkUrl;
	}

	public String getGenreName() {
		return genreName;
	}

	public void setGenreName(String genreName) {
		this.genreName = genreName;
	}

	public void setTrackType(String trackType) {
		this.trackType = trackType;
	}

	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setReleaseMonth(int releaseMonth) {
		this.releaseMonth = releaseMonth;
	}

	public void setReleaseYear(int releaseYear) {
		this.releaseYear = releaseYear;
	}

	public void setReleaseDay(int releaseDay) {
		this.releaseDay = releaseDay;
	}

	public void setDownloadCount(int downloadCount) {
		this.downloadCount = downloadCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public void setPlaybackCount(int playbackCount) {
		this.playbackCount = playbackCount;
	}

	public void setFavoritingsCount(int favoritingsCount) {
		this.favoritingsCount = favoritingsCount;
	}

	public void setOriginalContentSize(int originalContentSize) {
		this.originalContentSize = originalContentSize;
	}

	public void setUserFavorite(int userFavorite) {
		this.userFavorite = userFavorite;
	}

	public String getArtistId() {
		return artistId;
	}

	public void setArtistId(String artistId) {
		this.artistId = artistId;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getAlbumName() {
		return albumName;
	}

	public void setAlbumName(String albumName) {
		this.albumName = albumName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public DownloadState getState() {
		return state;
	}

	public void setState(DownloadState state) {
		this.state = state;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The whole track travels as one serialized value, so parcel and file use the same form.
		dest.writeSerializable(this);
	}

	/**
	 * Android looks up this public static field by name to rebuild a Track from a parcel, so it
	 * must keep this name and stay static.
	 */
	public static final Parcelable.Creator<Track> CREATOR = new Parcelable.Creator<Track>() {
		@Override
		public Track createFromParcel(Parcel source) {
			// Reverses writeToParcel: the parcel holds a single serialized Track, so reading one
			// value and casting it gives a new, separate copy of the whole object.
			return (Track) source.readSerializable();
		}

		@Override
		public Track[] newArray(int size) {
			// Only allocates the array, with every slot still null. Android fills it when it reads
			// a list of tracks.
			return new Track[size];
		}
	};
}
