/*
 * Static helpers for charset conversion, string checks for numbers, phone numbers and email lists,
 * plain file copy, delete, line reading and zipping, and a descending sort. Each method stands
 * alone. Of the string checks, isPhoneStrict, isSMSs and isMobile all end by calling
 * isNumberStrict, and the file helpers take path strings.
 */
package com.valbetro.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class ComUtil {
	static Logger log = Logger.getLogger(ComUtil.class.getName());

	/**
	 * 编码转换,传入一个字符串，然后进行编码转换
	 * @param tx 要转换的字符串
	 * @return 转换完成的字符串
	 */
	public static String ISOtoGB(String tx) {
		try {
			// Null or empty input returns "" at once. Any conversion error is logged and also
			// returns "".
			if (tx == null || tx.equals("")) {
				return "";
			}
			tx = tx.trim();
			// The string is turned back into its ISO-8859-1 bytes, and those bytes are then
			// decoded as GB2312.
			return new String(tx.getBytes("ISO-8859-1"), "GB2312");

		} catch (Exception e) {
			log.error("编码转换错误：" + e.getMessage());
		}
		return "";
	}

	/**
	 * 编码转换，传入一个字符串，然后进行编码转换
	 * @param tx 要转换的字符串
	 * @return 转换完成的字符串
	 */
	public static String toGB(String tx) {
		try {
			if (tx == null || tx.equals("")) {
				return "";
			}
			tx = tx.trim();
			// Unlike ISOtoGB, the bytes come from the platform default charset before being
			// decoded as GB2312.
			return new String(tx.getBytes(), "GB2312");

		} catch (Exception e) {
			log.error("编码转换错误：" + e.getMessage());
		}
		return "";

	}



	/**
	 * 检查是否数字并允许有负数和小数点
	 * @param stridcard String
	 * @return boolean
	 */
	public static boolean isNumber(String stridcard) {
		if (stridcard == null) {
			return false;
		}
		if (stridcard.trim().length() == 0) {
			return false;
		}
		// Each character must be a digit, '-' or '.', with no check on their position or count.
		// "-3.5" passes and "3a" fails.
		for (int si = 0; si < stridcard.length(); si++) {
			if (!Character.isDigit(stridcard.charAt(si))) {
				if (stridcard.charAt(si) == '-' || stridcard.charAt(si) == '.') {
					//不检查负号和小数点允许
				} else {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 检查是否只包含数字
	 * @param stridcard String
	 * @return boolean
	 */
	public static boolean isNumberStrict(String stridcard) {
		if (stridcard == null) {
			return false;
		}
		if (stridcard.trim().length() == 0) {
			return false;
		}
		// A blank string is rejected above, but untrimmed spaces inside or around it still fail
		// here, because a space is not a digit.
		for (int si = 0; si < stridcard.length(); si++) {
			if (!Character.isDigit(stridcard.charAt(si))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 检查是否电话号码（去掉首尾空格后只包含数字）
	 * @param stridcard String
	 * @return boolean
	 */
	public static boolean isPhoneStrict(String stridcard) {
		if (stridcard == null) {
			return false;
		}
		// Trimming first lets " 123 " pass where isNumberStrict alone would reject it.
		String strs = stridcard.trim();
		return isNumberStrict(strs);
	}


	/**
	 * Copy 文件
	 * @param s 拷贝到 t
	 * @param t
	 * @throws java.lang.Exception
	 */
	public synchronized static void copyFile(String s, String t) throws
			Exception {
		File sf, tf;
		sf = new File(s);
		tf = new File(t);
		FileInputStream fis;
		FileOutputStream fos;
		fis = new FileInputStream(sf);
		// The target is created or overwritten, and the source is copied in 1024-byte chunks. The
		// method is synchronized on the class together with delFile.
		fos = new FileOutputStream(tf);
		byte[] bb = new byte[1024];
		int i = 0;
		while ( (i = fis.read(bb)) != -1) {
			fos.write(bb, 0, i);
		}
		fis.close();
		fos.close();
	}

	/**
	 * Delete 一个文件
	 * @param s String
	 */
	public synchronized static void delFile(String s) {
		try {
			File f = new File(s);
			if (f.exists()) {
				// The boolean result of delete and any exception are both ignored, so a failed
				// delete is silent.
				f.delete();
			}
		} catch (Exception ex) {}
	}


	/**
	 * Get 文件后缀
	 * @param filename String
	 * @return String
	 */
	public static String getFileSuffix(String filename) {
		if (filename == null) {
			return null;
		}
		// indexOf only tests that a dot exists. The suffix itself comes from the last dot, so
		// "a.tar.gz" gives "gz", and "a." and "readme" give null.
		int beginIndex = filename.indexOf(".");
		if (beginIndex == -1) {
			return null;
		}
		boolean end = filename.endsWith(".");
		if (end) {
			return null;
		}
		return filename.substring(filename.lastIndexOf(".") + 1);
	}

	public static int getFileLines(String path) throws Exception {
		LineNumberReader lnr = new LineNumberReader(new FileReader(path));
		lnr.setLineNumber(1);
		int linenumber = 0;
		// Counts every line the reader returns, so an empty file gives 0.
		while (lnr.readLine() != null) {
			linenumber++;
		}
		lnr.close();

		return linenumber;
	}

	public static ArrayList readFileLines(String path, int sline, int eline) throws
			Exception {
		LineNumberReader lnr = new LineNumberReader(new FileReader(path));
		String line = "";
		int linenumber = 0;
		ArrayList linelist = new ArrayList();
		while ( (line = lnr.readLine()) != null) {
			linenumber++;
			if (linenumber >= sline && linenumber <= eline) {
				linelist.add(line);
			}
		}
		lnr.close();

		return linelist;
	}


	/**
	 * 按降序排序（冒泡排序）
	 * @param aStr String[]
	 * @return String[]
	 */
	public static String[] sort(String[] aStr) {
		// The bubble sort works in place and returns the same array. A larger string moves
		// forward, so {"a","c","b"} becomes {"c","b","a"}. Any pair with a null is never swapped,
		// and a pass with no swaps ends the loop early.
		int sLen = aStr.length - 1;
		for (int i = sLen; i >= 1; i--) {
			boolean isSort = true;
			for (int j = 0; j < i; j++) {
				if (aStr[j] != null && aStr[j + 1] != null && aStr[j].compareTo(
						aStr[j + 1]) < 0) {
					String tmp = aStr[j];
					aStr[j] = aStr[j + 1];
					aStr[j + 1] = tmp;
					isSort = false;
				}
			}
			if (isSort) {
				break;
			}
		}
		return aStr;
	}


	/**
	 * Zip 文件
	 * @param fileDir String
	 * @param destFile String
	 * @throws java.lang.Exception
	 */
	public static void ZipFile(String fileDir, String destFile) throws Exception {
		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(destFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];

		File f = new File(fileDir);
		FileInputStream fi = new FileInputStream(f);
		origin = new BufferedInputStream(fi, BUFFER);
		// The entry name is the path exactly as given, directories included, not just the file
		// name.
		ZipEntry entry = new ZipEntry(f.toString());
		out.putNextEntry(entry);
		int count;

		while ( (count = origin.read(data, 0, BUFFER)) != -1) {
			out.write(data, 0, count);
		}
		origin.close();
		fi.close();

		out.close();
		dest.close();
	}


	/**
	 * Zip 一个目录
	 * @param fileDir String
	 * @param destFile String
	 * @throws java.lang.Exception
	 */
	public static void ZipDir(String fileDir, String destFile) throws Exception {
		int BUFFER = 2048;
		BufferedInputStream origin = null;
		FileOutputStream dest = new FileOutputStream(destFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
		byte data[] = new byte[BUFFER];
		// Each listed name must be a readable file, because a subdirectory would fail to open.
		// Each entry name keeps the fileDir prefix.
		String files[] = (new File(fileDir)).list();

		for (int i = 0; i < files.length; i++) {
			File f = new File(fileDir, files[i]);
			FileInputStream fi = new FileInputStream(f);
			origin = new BufferedInputStream(fi, BUFFER);
			ZipEntry entry = new ZipEntry(f.toString());
			out.putNextEntry(entry);
			int count;

			while ( (count = origin.read(data, 0, BUFFER)) != -1) {
				out.write(data, 0, count);
			}
			origin.close();
			fi.close();
		}
		out.close();
		dest.close();
	}

	/**
	 * Delete 目录以及子目录里的文件
	 * @param folder File
	 * @throws java.lang.Exception
	 */
	public static void deleteDirFile(File folder) throws Exception {
		// Only files are removed. Subdirectories are walked recursively but left in place, empty.
		File[] files = folder.listFiles(); //先去遍历文件夹里的文件
		for (int j = 0; j < files.length; j++) {
			if (files[j].isFile()) {
				files[j].delete();
			} else if (folder.isDirectory())
				deleteDirFile(files[j]);
		}
	}

	/**
	 * Delete 目录以及子目录里的文件
	 * @param dir String
	 * @throws java.lang.Exception
	 */
	public static void delDir(String dir) throws Exception {
		File f = new File(dir);
		// Only an existing directory is cleared. A missing path or a plain file is left alone
		// without error.
		if (f != null) {
			if (f.exists()) {
				if (f.isDirectory()) {
					deleteDirFile(f);
				}
			}
		}
	}

	/**
	 * Check 是否是文件夹
	 * @param dir String
	 * @throws Exception
	 * @return boolean
	 */
	public static boolean isDirectory(String dir) throws Exception {
		try {
			File f = new File(dir);
			if (f.exists()) {
				if (f. isDirectory()) {
					return true;
				}
			}
		} catch (Exception ex) {
		}

		return false;
	}

	/**
	 * Check a 文件是否存在
	 * @param sourcefolder String
	 * @param filename String
	 * @return boolean
	 */
	public static boolean checkFileExisted(String sourcefolder, String filename) {
		try {
			// The folder may end with either separator; a null sourcefolder is logged and returns false.
			if (!sourcefolder.endsWith("\\") && !sourcefolder.endsWith("/")) {
				sourcefolder = sourcefolder + "/";
			}
			sourcefolder = sourcefolder + filename;
			File f = new File(sourcefolder);
			if (f.exists()) {
				return true;
			} else {
				return false;
			}
		}
		catch (Exception ex) {
			log.error("checkFileExisted error " + ex);
		}
		return false;
	}

	/**
	 * 判断 邮件地址是否有效
	 * @param strs String
	 * @return boolean
	 */
	public static boolean isEmails(String strs) {
		if (strs == null) {
			return false;
		}
		if (strs.indexOf("@") != -1 && strs.indexOf(".") != -1) { ; } else {
			return false;
		}
		strs = strs.replaceAll(";", "");
		strs = strs.trim();
		if (strs.length() == 0) {
			return false;
		}

		return true;
	}

	public static boolean isSMSs(String strs) {
		if (strs == null) {
			return false;
		}
		// Semicolons and spaces are removed before the digit check, so "139;138" is checked as
		// "139138".
		strs = strs.replaceAll(";", "");
		strs = strs.replaceAll(" ", "");
		strs = strs.trim();
		if (strs.length() == 0) {
			return false;
		}
		return isNumberStrict(strs);
	}

	public static boolean isMobile(String strs) {
		if (strs == null) {
			return false;
		}
		strs = strs.trim();
		if (!isNumberStrict(strs)) {
			return false;
		}
		// An all-digit string is accepted when it starts with 13 or 15, with or without a leading
		// 0. For example, "13800000000" and "015012345678" both pass.
		if (strs.startsWith("013") || strs.startsWith("13") ||
				strs.startsWith("015") || strs.startsWith("15")) {
			;
		} else {
			return false;
		}
		return true;
	}

}
