/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Reads the V server's requests in the charset its client (MyHttpPost) sends them, form bodies and
 * query strings alike. Runs before the app's CharacterEncodingFilter: the parameters are decoded here,
 * so that filter's later encoding no longer changes them.
 */
public class VEncodingFilter implements Filter {
	String encoding;

	public void init(FilterConfig filterConfig) throws ServletException {
		encoding = filterConfig.getInitParameter("encoding");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		request.setCharacterEncoding(encoding);
		// Jetty 9.4 decodes the query string in this charset, set before any parameter is read
		request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding", encoding);
		request.getParameterMap();
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
