/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

/** V server parameters. */
public class VP {
	/** Charset of the XML replies the executors write themselves. */
	public static String charset = "gb2312";
}
