/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

/**
 * The V server's request servlet (/vack): runs the executor class that vo_config.xml names for the
 * vo_id and writes its reply as <_return_ rcode=".." msg=".."><_row_>..</_row_></_return_>, the rows
 * of the result lists in the data "ArrayList", or the msg itself when it is an XML document.
 */
public class VAck extends HttpServlet {
	static Logger logger = Logger.getLogger(VAck.class.getName());
	static final Pattern ENCODING = Pattern.compile("^<\\?xml[^>]*encoding=\"([^\"]+)\"");

	public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		VRequest request = new VRequest(req, res, getServletConfig());
		VResponse response = new VResponse(0);
		try {
			QueryConfig qc = SysPara.loadVoConfig(request.getParameter("vo_id"));
			VBizExecuterI executer = (VBizExecuterI) Class.forName(qc.getValue("class")).newInstance();
			executer.execute(request, response);
		} catch (Exception e) {
			logger.error("vack vo_id=" + request.getParameter("vo_id") + " " + e);
			response.setRCode(-1);
			response.setmsg(e.toString());
		}
		String msg = response.getmsg() == null ? "" : response.getmsg();
		String charset = "UTF-8";
		String body;
		Matcher m = ENCODING.matcher(msg);
		if (msg.startsWith("<?xml")) {
			body = msg;
			if (m.find()) charset = m.group(1);
		} else {
			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			sb.append("<_return_ rcode=\"").append(response.getRCode()).append("\" msg=\"").append(escape(msg)).append("\">");
			// the data "ArrayList" holds result lists of rows, as a query gives them
			ArrayList lists = (ArrayList) response.getData("ArrayList");
			for (int l = 0; lists != null && l < lists.size(); l++) {
				ArrayList rows = (ArrayList) lists.get(l);
				for (int i = 0; i < rows.size(); i++) {
					MyHashMap row = (MyHashMap) rows.get(i);
					sb.append("<_row_>");
					for (Iterator it = row.keySet().iterator(); it.hasNext();) {
						String key = (String) it.next();
						sb.append('<').append(key).append('>').append(escape(row.get2(key))).append("</").append(key).append('>');
					}
					sb.append("</_row_>");
				}
			}
			body = sb.append("</_return_>").toString();
		}
		byte[] bytes = body.getBytes(charset);
		res.setContentType("text/xml; charset=" + charset);
		res.setContentLength(bytes.length);
		OutputStream out = res.getOutputStream();
		out.write(bytes);
		out.flush();
	}

	static String escape(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
