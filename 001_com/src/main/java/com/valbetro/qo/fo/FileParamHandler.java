/*
 * Wraps one servlet request and response for file operations, reading fo_id and act_type once at
 * construction and building a QueryConfig from fo_id with the "file" and "file_id" arguments and
 * the configured URL. Two lookup methods search request parameters, request attributes and the
 * session, differing only in which of the first two they try first. Writes reach request
 * attributes only, and the captured act_type can be replaced later.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileParamHandler {
  public QueryConfig queryConfig  = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public final static int KIND_ONE = 100;
  public final static int KIND_TWO = 200;
  public final static int KIND_THREE = 300;
  String fileId = null;
  String actType = null;
  public FileParamHandler(HttpServletRequest req, HttpServletResponse resp) throws
      Exception {
      request = req;
      response =resp;
      fileId = req.getParameter("fo_id");
      actType  = req.getParameter("act_type");

      String foConfigURL = ConstantUtil.getFoConfigURL();
      // Built eagerly, so an absent fo_id is passed on as null.
      queryConfig = new QueryConfig(fileId, "file", "file_id", foConfigURL);
  }


  /**
   * Parameter first: with parameter x=1 and attribute x=2 this returns "1"; a non-String attribute
   * or session value throws ClassCastException.
   */
  public String  resolveValue(String paramName){
    String value = null;
    value =  request.getParameter(paramName);
    if (value == null){
      value =  (String)request.getAttribute(paramName);
      if (value == null){
        value =  (String)request.getSession().getAttribute(paramName);
        return value;
      }else{
        return value;
      }
    }else{
      return value;
    }
  }

  public String  resolveAttribute(String paramName){
    String value = null;
    value =  (String)request.getAttribute(paramName);
    if (value == null){
      value =  request.getParameter(paramName);
      if (value == null){
        value =  (String)request.getSession().getAttribute(paramName);
        return value;
      }else{
        return value;
      }
    }else{
      return value;
    }
  }

  public void setAttribute(String key,Object  value){
     request.setAttribute(key, value);
  }

  public void removeAttribute(String key){
     request.removeAttribute(key);
  }

  public void setActType(String value){
    actType =  value;
  }
  public String getActType(){
   return actType;
  }
}
