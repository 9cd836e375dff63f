/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** One request to the V server: the servlet request, plus values the executors set. */
public class VRequest {
	public HttpServletRequest req;
	public HttpServletResponse res;
	public ServletConfig servletConfig;
	HashMap values = new HashMap();

	public VRequest(HttpServletRequest req, HttpServletResponse res, ServletConfig servletConfig) {
		this.req = req;
		this.res = res;
		this.servletConfig = servletConfig;
	}

	/** A value set on this request, else the request parameter. */
	public String getParameter(String name) {
		if (values.containsKey(name)) return (String) values.get(name);
		return req.getParameter(name);
	}

	public void setParameter(String name, String value) {
		values.put(name, value);
	}
}
