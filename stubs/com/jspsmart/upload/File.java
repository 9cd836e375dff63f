/*
 * Stand-in for jspSmartUpload (com.jspsmart.upload), which is not on Maven Central: the members the
 * project calls, handing on to commons-fileupload.
 */
package com.jspsmart.upload;

import org.apache.commons.fileupload.FileItem;

/** One uploaded file. */
public class File {
	FileItem item;

	File(FileItem item) {
		this.item = item;
	}

	/** The file name without the client's folders. */
	public String getFileName() {
		String name = item.getName() == null ? "" : item.getName();
		return name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	public int getSize() {
		return (int) item.getSize();
	}
}
