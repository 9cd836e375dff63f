/*
 * Checked exception whose toString returns the text given to its constructor.
 */
package com.valbetro.qo.util;

public class ParserException extends Exception {
	String errStr;

	public ParserException(String str) {
		errStr = str;
	}

	public String toString() {
		return errStr;
	}
}
