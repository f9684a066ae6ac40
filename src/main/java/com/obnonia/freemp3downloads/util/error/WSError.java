package com.obnonia.freemp3downloads.util.error;

/**
 * Thrown by Caller when a web service request fails: a status other than 200 or an I/O error.
 */
public class WSError extends Exception {

	private static final long serialVersionUID = 1L;

	public WSError(String message) {
		super(message);
	}

}
