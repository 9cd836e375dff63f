/*
 * Stand-in for jspSmartUpload (com.jspsmart.upload), which is not on Maven Central: the members the
 * project calls, handing on to commons-fileupload.
 */
package com.jspsmart.upload;

import java.util.ArrayList;

/** The files of an upload, in the order they came. */
public class Files {
	ArrayList files = new ArrayList();

	void add(File f) {
		files.add(f);
	}

	int getCount() {
		return files.size();
	}

	public File getFile(int index) {
		return (File) files.get(index);
	}
}
