/*
 * Maps a message index to fixed English text; an index without a case, such as 2 or 36, gives the
 * empty string rather than null.
 */
package com.evraren.api;

/**
 * The SDK's user-facing messages, by index.
 */
public class SelvasString {

	public static String getString(int index) {
		switch (index) {
		case 0:
			return "OK";
		case 1:
			return "The payment was cancelled.";
		case 9:
			return "Invalid parameter.";
		case 10:
			return "Another purchase is in progress.";
		case 12:
			return "The page cannot be opened.";
		case 13:
			return "A network error occurred.";
		case 31:
			return "Payment is not initialised.";
		case 35:
			return "Don't show again today";
		default:
			return "";
		}
	}
}
