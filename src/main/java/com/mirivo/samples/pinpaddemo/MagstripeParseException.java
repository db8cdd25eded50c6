/*
 * Checked exception that carries only a message string.
 */
package com.mirivo.samples.pinpaddemo;

public class MagstripeParseException
extends Exception {

	public MagstripeParseException(String msg) {
		super(msg);
	}
}
