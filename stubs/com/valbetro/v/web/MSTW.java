/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.io.File;
import java.io.FileOutputStream;

import com.valbetro.qo.util.SysPara;

/** Mail sender: each mail is written as a text file into <parent of the web root>/mail/. */
public class MSTW {
	static int count = 0;

	public void addM(String to, String subject, String body) throws Exception {
		File dir = new File(SysPara.baseRealParentPath, "mail");
		dir.mkdirs();
		synchronized (MSTW.class) {
			count++;
		}
		File f = new File(dir, System.currentTimeMillis() + "-" + count + ".txt");
		FileOutputStream out = new FileOutputStream(f);
		out.write(("To: " + to + "\nSubject: " + subject + "\n\n" + body + "\n").getBytes("UTF-8"));
		out.close();
	}
}
