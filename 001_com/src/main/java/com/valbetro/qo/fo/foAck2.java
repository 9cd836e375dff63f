/*
 * Servlet entry point: each call logs the request, wraps it in a ServletFoRequest carrying the
 * saved ServletConfig, and hands it to a new FoDisplayHandler. Any exception is logged and turned
 * into a 500 error whose message is the exception text.
 */
package com.valbetro.qo.fo;

import app.dispatch.FoDisplayHandler;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class foAck2 extends HttpServlet {
  QueryConfig queryConfig = null;
  ArrayList mainal = null;
  MyHashMap parameters = null;
  static Logger logger = Logger.getLogger(foAck2.class.
      getName());

  public foAck2() {
  }

    private ServletConfig config;

    /**
     * Keeps the config so each request can pass it on; subclasses cannot override this final
     * method.
     */
    public final void init (ServletConfig config) throws ServletException {
          this.config = config;
          return;
    }

    /**
     * Overrides service itself, so every HTTP method reaches this code instead of doGet or doPost.
     */
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
      logger.debug("foack foId=" + req.getParameter("fo_id") + " action=" + req.getParameter("action")+" remoteUser="+req.getRemoteUser()+" remoteAddr="+req.getRemoteAddr());
      logger.debug("foack requestUrl=" + req.getRequestURL() + " serverletpath=" + req.getServletPath()+"  URI="+req.getRequestURI() + " queryString="+req.getQueryString() + " contextpath="+req.getContextPath() );
      try {
          FoRequestI gor = new ServletFoRequest(req, res);
          gor.setServletConfig(config);
          // A new handler is made for each request, so none of its state carries between calls.
          FoDisplayHandler main = new FoDisplayHandler();
          main.handle(gor);
          logger.debug("foack completed!......... foack foId=" + req.getParameter("fo_id") + " action=" + req.getParameter("action") + "remoteAddr="+req.getRemoteAddr());
      }
      catch (Exception e) {
          logger.error("foAck err!" + e.getMessage());
          res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
      }
    }



}
