package com.valbetro.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Return code, message and a parameter map; the setXML methods turn msg into a complete XML
 * document and mark the response as an Ajax reply.
 */
public class CResponse implements Serializable {
	//返回码
	int rcode = 0;
	//错误消息
	String msg = "";
	HashMap hp = new HashMap();
	boolean ifAjax = false;

	/**
	 * Contructor
	 * @param rcode int
	 */
	public CResponse(int rcode) {
		this.rcode = rcode;
	}

	/**
	 * Constructor
	 * @param rcode int
	 * @param msg String
	 */
	public CResponse(int rcode, String msg) {
		this.rcode = rcode;
		this.msg = msg;
	}

	/**
	 * Set return code
	 * @param rcode int
	 */
	public void setRCode(int rcode) {
		this.rcode = rcode;
	}

	/**
	 * Set message
	 * @param msg String
	 */
	public void setmsg(String msg) {
		this.msg = msg;
	}

	/**
	 * Get return code
	 * @return int
	 */
	public int getRCode() {
		return this.rcode;
	}

	/**
	 * Get message
	 * @return String
	 */
	public String getmsg() {
		return this.msg;
	}

	/**
	 * Get parameter
	 * @param name String
	 * @return Object
	 */
	public Object getParameter(String name) {
		return hp.get(name);
	}

	/**
	 * Set parameter
	 * @param name String
	 * @param value Object
	 */
	public void setParameter(String name, Object value) {
		hp.put(name, value);
	}

	/**
	 * To string
	 * @return String
	 */
	public String toString() {
		String ret = "";
		ret = ret + "rcode=" + this.rcode + " ";
		ret = ret + "msg=" + this.msg + " ";
		Set ks = hp.keySet();
		Iterator it = ks.iterator();
		while (it.hasNext()) {
			String ky = (String) it.next();
			// Same as in CRequest: a non-String value stored via setParameter makes toString throw
			// ClassCastException.
			String val = (String) hp.get(ky);
			ret = ret + ky + "=" + val + " ";
		}
		return ret;
	}



	public boolean ifAjax() {
		return this.ifAjax;
	}

	public void setAjax(boolean ifajax) {
		this.ifAjax = ifajax;
	}


	/**
	 * 生成XML格式的返回消息，并去掉其中的&nbsp;
	 * @param gKey String
	 * @param id String
	 * @param cmsg String
	 */
	public void setXMLmsg(String gKey, String id, String cmsg) {
		// Marks this as an Ajax reply before the XML body replaces msg.
		ifAjax = true;
		long gvalue = System.currentTimeMillis();
		StringBuffer xm = new StringBuffer("");
		xm.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		// The generated attribute holds the current epoch milliseconds, so two calls never produce
		// the same text.
		xm.append("<result generated=\"").append(gvalue).append("\"");
		// gKey is written as an attribute name and id, escaped, as its value.
		xm.append(" ").append(gKey).append("=\"").append(escapeXml(id)).append("\"");
		// rcode is read at call time, so setRCode must come before this call to appear in the XML.
		xm.append(" rcode=\"").append(this.rcode).append("\"");
		xm.append(" msg=\"").append(escapeXml(cmsg)).append("\"");
		xm.append(">");
		// A null cmsg throws NullPointerException here, after the attribute already printed
		// "null".
		xm.append(escapeXml(cmsg.toString()));
		xm.append("</result>");
		String xmsg = xm.toString();
		// Only this variant strips &nbsp; entities (escaped above); the one-argument form keeps
		// them as text.
		xmsg = xmsg.replaceAll("&amp;nbsp;", "");
		this.msg = xmsg;
	}


	/**
	 * 生成XML格式的返回消息
	 * @param cmsg String
	 */
	public void setXMLmsg(String cmsg) {
		ifAjax = true;
		long gvalue = System.currentTimeMillis();
		StringBuffer xm = new StringBuffer("");
		xm.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		xm.append("<result generated=\"").append(gvalue).append("\"");
		xm.append(" rcode=\"").append(this.rcode).append("\"");
		xm.append(" msg=\"").append(escapeXml(cmsg)).append("\"");
		xm.append(">");
		xm.append(escapeXml(cmsg.toString()));
		xm.append("</result>");
		String xmsg = xm.toString();
		this.msg = xmsg;
	}

	/**
	 * 生成XML格式的错误消息
	 * @param errInfo String
	 */
	public void setXMLerror(String errInfo) {
		ifAjax = true;
		long gvalue = System.currentTimeMillis();
		StringBuffer xm = new StringBuffer("");
		xm.append("<?xml version=\"1.0\" encoding=\"gb2312\"?>");
		xm.append("<result generated=\"").append(gvalue).append("\"");
		xm.append(" rcode=\"").append(this.rcode).append("\"");
		xm.append(" error=\"").append(escapeXml(errInfo)).append("\"");
		xm.append(">");
		// Throws NullPointerException when errInfo is null.
		xm.append(escapeXml(errInfo.toString()));
		xm.append("</result>");

		String xmsg = xm.toString();
		this.msg = xmsg;
	}

	// escapes a value for XML text and attributes; null is written as "null"
	private static String escapeXml(String value) {
		String s = String.valueOf(value);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
