/*
 * Checked exception raised when the device lacks room to save a download.
 */
package com.melvarex.mozzo;

public class MozzoNotEnoughSpaceException extends Exception {
	private static final long serialVersionUID = 1L;

	public MozzoNotEnoughSpaceException(String message) {
		super(message);
	}
}
