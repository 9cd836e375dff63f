/*
 * Stand-in for the V server's application settings (com.valbetro.b.b.web.AP): the settings file
 * WEB-INF/ap.properties of the web root; only the members the plug-ins use.
 */
package com.valbetro.b.b.web;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

import com.valbetro.qo.util.SysPara;

/** Settings: the fields are read from the file by reload; setValue and saveToFile change the file. */
public class AP {
	public static String baseRealParentPath = null;
	public static String sitemapPath = "";
	public static int sitemapInterval = 0;
	public static String sitemapTime = "";
	public static String sitemapcharset = "";
	public static String sitemapchangefreq = "";
	public static String sitemappriority = "";
	public static String sitemaplastmod = "";
	public static String sitemapanchFilter = "";
	public static String sitemapparaFilter = "";
	public static String sitemapwebs = "";
	public static int pingCnt = 0;
	public static int pingCntErr = 0;
	public static int pingTimeOut = 0;
	public static int pingCheckInterval = 0;
	public static String website = "";

	static Properties settings = new Properties();

	static String file() {
		return SysPara.baseRealPath + "WEB-INF/ap.properties";
	}

	public static synchronized void reload() throws Exception {
		Properties p = new Properties();
		Reader in = new InputStreamReader(new FileInputStream(file()), "UTF-8");
		p.load(in);
		in.close();
		settings = p;
		baseRealParentPath = SysPara.baseRealParentPath;
		sitemapPath = getStringConfig("sitemapPath", "");
		sitemapInterval = getIntConfig("sitemapInterval");
		sitemapTime = getStringConfig("sitemapTime", "");
		sitemapcharset = getStringConfig("sitemapcharset", "");
		sitemapchangefreq = getStringConfig("sitemapchangefreq", "");
		sitemappriority = getStringConfig("sitemappriority", "");
		sitemaplastmod = getStringConfig("sitemaplastmod", "");
		sitemapanchFilter = getStringConfig("sitemapanchFilter", "");
		sitemapparaFilter = getStringConfig("sitemapparaFilter", "");
		sitemapwebs = getStringConfig("sitemapwebs", "");
		pingCnt = getIntConfig("pingCnt");
		pingCntErr = getIntConfig("pingCntErr");
		pingTimeOut = getIntConfig("pingTimeOut");
		pingCheckInterval = getIntConfig("pingCheckInterval");
		website = getStringConfig("website", "");
	}

	static int getIntConfig(String key) {
		String v = getStringConfig(key, "0").trim();
		return v.length() == 0 ? 0 : Integer.parseInt(v);
	}

	public static synchronized String getStringConfig(String key, String defaultValue) {
		return settings.getProperty(key, defaultValue);
	}

	/** A null value leaves the setting as it is. */
	public static synchronized void setValue(String key, String value) {
		if (value != null) settings.setProperty(key, value);
	}

	public static synchronized void saveToFile() throws Exception {
		Writer out = new OutputStreamWriter(new FileOutputStream(file()), "UTF-8");
		settings.store(out, "application settings");
		out.close();
	}
}
