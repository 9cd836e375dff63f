/*
 * Implements the request abstraction without a servlet container: parameters and attributes share
 * one HashMap, the QueryConfig comes from SysPara by fo_id, and the HTTP request, response and
 * session accessors return null. Callers must set every value explicitly, since nothing is read
 * from an HTTP request.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FoRequestLocal implements  FoRequestI{
  public QueryConfig queryConfig  = null;
  public ServletConfig servletConfig;
  HashMap parameters  = new HashMap();
  String foId = null;
  String filePath = null;
  public FoRequestLocal(String fo_id) throws Exception {
    foId = fo_id;
    // Loaded at construction; if it yields null, getQueryConfig throws instead of returning null.
    queryConfig = SysPara.loadFoConfig(foId);
  }
  public QueryConfig getQueryConfig() throws Exception {
    if (queryConfig == null){
      throw new Exception("qc is null in getQueryConfig");
    }
    return queryConfig;
  }

  public HttpServletRequest getHttpRequest() throws Exception {
      return null;
  }
  public HttpServletResponse getHttpResponse() throws Exception {
      return null;
  }
  public HttpSession getSession() throws Exception {
      return null;
  }
  public void setParameter(String key, Object value){
    parameters.put(key, value);
  }
  public void removeParameter(String key){
    parameters.remove(key);
  }
  public Object getParameter(String key){
    return  parameters.get(key);
  }
  /**
   * Attributes and parameters are the same map here, so setAttribute("k", v) makes
   * getParameter("k") return v.
   */
  public void setAttribute(String key, Object value){
    parameters.put(key, value);
  }
  public void removeAttribute(String key){
    parameters.remove(key);
  }
  public Object getAttribute(String key){
    return  parameters.get(key);
  }
  /**
   * Always an empty array, whatever was stored under key.
   */
  public String[] getParameterValues(String key) throws Exception {
    return new String[0];
  }
  public Iterator getIterator() {
    return parameters.keySet().iterator();
  }
  public void  setServletConfig(ServletConfig config){
    servletConfig  = config;
  }
  public ServletConfig getServletConfig(){
    return servletConfig;
  }

}
