/*
 * Downloads one track's stream into the configured music folder. The constructor builds the URL
 * from the stream URL and client id, and it derives a cleaned file name from the track name and
 * original format. startDownload then copies the URL contents into that file. On success it
 * records the absolute path and sets the flag that the getters report.
 */
package com.obnonia.freemp3downloads.util.http;

import android.content.Context;
import android.util.Log;

import com.obnonia.freemp3downloads.api.SoundcloudAPI;
import com.obnonia.freemp3downloads.model.Track;
import com.obnonia.freemp3downloads.settings.Settings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class DownloadFile
{
	private static final String TAG = "DownloadFile";

	private Context ctx;

	private String urlString;
	private String fileName;
	private String fileFormat = ".mp3";
	private int fileSize;
	private int downloadedSize;
	private Track track;
	private String downloadedPath;
	private boolean isSuccess;

	public DownloadFile(Context ctx, Track track) {

		urlString = track.getStreamUrl() + "?client_id=" + SoundcloudAPI.getClientId();
		fileFormat = track.getOriginalFormat();
		Log.i("|||", "DownloadFile " + fileFormat);
		Log.i("|||", "DownloadUrl " + track.getStreamUrl());

		// The track's original format replaces the ".mp3" initializer; for example, name "My Song"
		// with format "mp3" becomes "My_Song.mp3" after cleaning.
		fileName = track.getName() + "." + fileFormat;
		cleanFilename();
		
		this.ctx = ctx;
		this.track = track;
	}

	public Boolean startDownload() {
		String path = getPathDestination();

		try {
			File destination = new File(path, fileName);
			File parent = destination.getCanonicalFile().getParentFile();
			// Compares the canonical parent of the target file with the canonical music folder and
			// refuses to write when the two differ.
			if (parent == null || !parent.equals(new File(path).getCanonicalFile())) {
				Log.d(TAG, "file: " + destination.getAbsolutePath() + "\n outside of music folder");
				return false;
			}

			 URL url = new URL(urlString);
			// commons-io creates missing parent directories and overwrites any existing file with
			// the same name.
			FileUtils.copyURLToFile(url, destination);
			if (destination.exists()) {
				downloadedPath = destination.getAbsolutePath();
				Log.d(TAG, "file: " + destination.getAbsolutePath() + "\n exists");
				isSuccess = true;
				return true;
			} else {
				Log.d(TAG, "file: " + destination.getAbsolutePath() + "\n NOT exists");
				return false;
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Any I/O failure, including a malformed URL, is printed and reported as false, leaving
		// isSuccess and downloadedPath unchanged.
		return false;
	}

	/**
	 * Unescapes XML entities first so escaped forbidden characters are removed too, then turns
	 * whitespace runs into underscores, e.g. "A &amp; B" becomes "A_&_B".
	 */
	private void cleanFilename() {
		String[] forbiddenSymbols = {"<", ">", ":", "\"", "/", "\\", "|", "?", "*"};
		String result = StringEscapeUtils.unescapeXml(fileName);
		for (String forbiddenSymbol : forbiddenSymbols) {
			result = StringUtils.replace(result, forbiddenSymbol, "");
		}
		fileName = result;
		fileName = fileName.replaceAll("\\s+","_");
	}

	private String getPathDestination() {
		return Settings.instance.getMusicFolder(ctx);
	}

	public String getUrlString() {
		return urlString;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getDownloadedSize() {
		return downloadedSize;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public String getDownloadedPath() {

		return downloadedPath;
	}

}
