package com.obnonia.freemp3downloads.activity;

/**
 * Row menu of a phone music track listed by DownloadedMedia. The same as DownloadItemActivity,
 * except that the track's id is a MediaStore id, so delete goes through MediaStore.
 */
public class DownloadItemMediaActivity extends DownloadItemActivity {

	@Override
	protected boolean isMediaStore() {
		return true;
	}
}
