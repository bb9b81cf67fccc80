/*
 * Checked exception carrying the platform decoder's message when Base64 input is malformed.
 */
package com.evraren.internal.util;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
