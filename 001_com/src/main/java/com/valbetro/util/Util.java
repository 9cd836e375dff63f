/*
 * Loading the class prints both library paths, then loads the native Util library that implements
 * add.
 */
package com.valbetro.util;

public class Util
{
	static{
		System.out.println("here javalibpath="+System.getProperty("java.library.path"));
		System.out.println("here sunbootlibpath="+System.getProperty("sun.boot.library.path"));
		System.loadLibrary("Util");
	}

	public static native int add(int a,int b);
}
