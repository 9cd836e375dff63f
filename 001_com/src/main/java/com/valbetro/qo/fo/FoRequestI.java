/*
 * Defines the request abstraction handlers work against, so a keyed parameter store, session,
 * servlet objects, QueryConfig and servlet config can come either from an HTTP request or from a
 * local map.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;

import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface FoRequestI {
  public Object getParameter(String key);

  public void setParameter(String key, Object value);

  public void removeParameter(String key) ;

  public HttpSession getSession() throws Exception ;

  public HttpServletRequest getHttpRequest() throws Exception ;

  public HttpServletResponse getHttpResponse() throws Exception ;

  public QueryConfig getQueryConfig() throws Exception ;

  public String[] getParameterValues(String key) throws Exception ;

  /**
   * Iterates over the stored parameter keys.
   */
  public Iterator getIterator();

  public ServletConfig getServletConfig();

  public void setServletConfig(ServletConfig servletConfig);

}
