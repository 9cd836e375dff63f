/*
 * Stand-in for jspSmartUpload (com.jspsmart.upload), which is not on Maven Central: the members the
 * project calls, handing on to commons-fileupload.
 */
package com.jspsmart.upload;

import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Reads the files of a multipart request and saves them into a folder under their own names. */
public class SmartUpload {
	HttpServletRequest request;
	long maxFileSize = -1;
	Files files = new Files();

	public void initialize(ServletConfig config, HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public void setMaxFileSize(long maxFileSize) {
		this.maxFileSize = maxFileSize;
	}

	public void upload() throws Exception {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setFileSizeMax(maxFileSize);
		List items = upload.parseRequest(request);
		for (Iterator it = items.iterator(); it.hasNext();) {
			FileItem item = (FileItem) it.next();
			if (!item.isFormField()) files.add(new File(item));
		}
	}

	public Files getFiles() {
		return files;
	}

	/** Saves every non-empty file into the folder; returns how many were saved. */
	public int save(String path) throws Exception {
		int count = 0;
		for (int i = 0; i < files.getCount(); i++) {
			File f = files.getFile(i);
			if (f.getSize() == 0) continue;
			f.item.write(new java.io.File(path, f.getFileName()));
			count++;
		}
		return count;
	}
}
