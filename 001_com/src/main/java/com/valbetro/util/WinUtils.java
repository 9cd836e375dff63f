/*
 * Lazily makes one shared CWinUtil; the synchronized get keeps concurrent first calls from making
 * two.
 */
package com.valbetro.util;

/**
 * 共用的CWinUtil实例
 */
public class WinUtils {
	static CWinUtil winUtil = null;

	public static synchronized CWinUtil get() {
		if (winUtil == null) {
			winUtil = new CWinUtil();
		}
		return winUtil;
	}
}
