/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

/** Edition checks of the V server: this is none of the special editions. */
public class vm {
	public static boolean isLBox() {
		return false;
	}

	public static boolean isas() {
		return false;
	}

	public static boolean iscs() {
		return false;
	}
}
