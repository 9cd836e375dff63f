/*
 * Plain result holder with public fields: one int, two longs and a string.
 */
package com.valbetro.util;

/**
 * 本地方法(CWinUtil)的返回值
 */
public class RO {
	public int i1;
	public long l1;
	public long l2;
	public String str1;

	public String getStr1() {
		return str1;
	}
}
