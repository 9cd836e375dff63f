/*
 * Same request wrapper as for files but keyed on fo: the constructor captures fo_id and act_type
 * and loads a QueryConfig with the "fo" and "fo_id" arguments from the configured URL. Lookups
 * fall back from the request to the session, with resolveValue preferring parameters and
 * resolveAttribute preferring attributes; writes go only to request attributes.
 */
package com.valbetro.qo.fo;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FoParamHandler {
  public QueryConfig queryConfig  = null;
  public HttpServletRequest request;
  public HttpServletResponse response;
  public final static int KIND_ONE = 100;
  public final static int KIND_TWO = 200;
  public final static int KIND_THREE = 300;
  String foId = null;
  String actType = null;
  public FoParamHandler(HttpServletRequest req, HttpServletResponse resp) throws
      Exception {
      request = req;
      response =resp;
      foId = req.getParameter("fo_id");
      actType  = req.getParameter("act_type");

      String foConfigURL = ConstantUtil.getFoConfigURL();
      queryConfig = new QueryConfig(foId, "fo", "fo_id", foConfigURL);
  }


  public String  resolveValue(String paramName){
    String value = null;
    value =  request.getParameter(paramName);
    if (value == null){
      value =  (String)request.getAttribute(paramName);
      if (value == null){
        // getSession() creates a session when none exists, so this lookup can start one.
        value =  (String)request.getSession().getAttribute(paramName);
        return value;
      }else{
        return value;
      }
    }else{
      return value;
    }
  }

  /**
   * Attribute first: with parameter x=1 and attribute x=2 this returns "2", because a value stored
   * by setAttribute shadows the query string.
   */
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
