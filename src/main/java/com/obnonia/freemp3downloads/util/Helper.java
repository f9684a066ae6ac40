/*
 * Formats seconds as minutes:seconds, zero-padding only the seconds: 125 gives "2:05" and 3600
 * gives "60:00".
 */
package com.obnonia.freemp3downloads.util;

public class Helper {



	public static String secondsToString(int pTime) {
		return pTime / 60 + ":" + (pTime % 60 < 10 ? "0" + pTime % 60 : pTime % 60);
	}

}
