package com.obnonia.freemp3downloads.media.player;

/**
 * The direction a held next or previous button seeks in.
 */
public enum SeekToMode {
	EForward, ERewind
}
