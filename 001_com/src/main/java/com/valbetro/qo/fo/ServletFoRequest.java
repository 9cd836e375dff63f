/*
 * Adapts a live servlet request to the request abstraction: reads go through request attributes,
 * then parameters, then the session, while writes and removals touch only request attributes.
 * fo_id and act_type are resolved that way at construction, and fo_id selects the QueryConfig
 * loaded from the configured URL with "fo" and "fo_id".
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class ServletFoRequest implements FoRequestI {
  public QueryConfig queryConfig  = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public ServletConfig servletConfig;
  String foId = null;
  String actType = null;
  public ServletFoRequest(HttpServletRequest req, HttpServletResponse resp) throws
      Exception {
    request = req;
    response =resp;
    // Uses getParameter, so an attribute or session value named fo_id overrides the query
    // parameter.
    foId = (String) getParameter("fo_id");
    actType  = (String) getParameter("act_type");
    String foConfigURL = ConstantUtil.getFoConfigURL();
    queryConfig = new QueryConfig(foId, "fo", "fo_id", foConfigURL);
  }
 public void  setServletConfig(ServletConfig config){
   servletConfig  = config;
 }
 public ServletConfig getServletConfig(){
   return servletConfig;
 }
  public QueryConfig getQueryConfig() throws Exception {
    if (queryConfig == null){
      throw new Exception("qc is null in getQueryConfig");
    }
    return queryConfig;
  }

  public HttpServletRequest getHttpRequest() throws Exception {
    return request;
  }
  public HttpServletResponse getHttpResponse() throws Exception {
    return response;
  }

  public HttpSession getSession() throws Exception {
    if (request == null){
      throw new Exception("httpServletRequest is null in getSession");
    }
    return request.getSession();
  }

  // Looks up the key as request attribute, then request parameter, then session attribute
  public Object getParameter(String key){
    // With only a session value s for key k the result is s; a value set with setParameter shadows
    // a same-named request parameter.
    Object res = null;
    res = request.getAttribute(key);
    if (res == null){
      res = request.getParameter(key);
      if (res == null){
        return request.getSession().getAttribute(key);
      }else{
        return res;
      }
    }else{
      return res;
    }
  }
  public void setParameter(String key, Object value){
    request.setAttribute(key, value);
  }
  public void removeParameter(String key){
    request.removeAttribute(key);
  }
  public String[] getParameterValues(String key) throws Exception {
    return request.getParameterValues(key);
  }
  /**
   * Returns an iterator over a fresh empty map, so it yields no keys regardless of the request.
   */
  public Iterator getIterator() {
    HashMap parameters =  new HashMap();
    return parameters.keySet().iterator();
  }
  
 }
