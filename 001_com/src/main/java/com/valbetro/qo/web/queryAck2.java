/*
 * Servlet that wraps each HTTP request and response in a QueryRequestHttp and passes it to a new
 * QueryDisplayDispatcher. It logs the query id, action and remote address before and after the
 * dispatch.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class queryAck2 extends HttpServlet {
	QueryConfig qc = null;
	ArrayList  mainal = null;
	MyHashMap hp = null;

	static Logger logger = Logger.getLogger(queryAck2.class.getName());

	public void init() {
	}
	/**
	 * service is overridden, so every HTTP method takes this same path instead of being split into
	 * doGet or doPost.
	 */
	public void service(HttpServletRequest httpReq, HttpServletResponse httpRsp)
	throws ServletException, IOException {
		logger.debug("queryack queryId="+httpReq.getParameter("query_id")+" action=" + httpReq.getParameter("action")+" remoteUser="+httpReq.getRemoteUser()+ " remoteAddr=" + httpReq.getRemoteAddr());
		
		try {
			QueryRequestHttp queryRequestI = new QueryRequestHttp(httpReq, httpRsp);
			// A fresh dispatcher is created for every request, so no dispatcher instance is shared
			// between requests.
			new QueryDisplayDispatcher().execute(queryRequestI);
			
			logger.debug("queryack completed!......... queryack queryId="+httpReq.getParameter("query_id")+" action=" + httpReq.getParameter("action")+ "remoteAddr=" + httpReq.getRemoteAddr());
			
		} catch(Exception e){
			// Errors are logged and answered with an error status.
			logger.error("queryAck2 err!"+e.getMessage());
			// The exception message becomes the error text and may be null.
			httpRsp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
