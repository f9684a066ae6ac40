/*
 * Download lifecycle states; DownloadManager.getState maps codes 1 to 3 onto LOADING, FINISHED and
 * FAIL.
 */
package com.obnonia.freemp3downloads.download;

public enum DownloadState
{
	  NOT_START, LOADING, FINISHED, FAIL, IMPOSSIBLE
}
