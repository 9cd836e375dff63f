/*
 * Adapts a servlet request to DoRequestI, keeping writes as request attributes so they shadow the
 * submitted parameters for the rest of the request, and loading the do config named by do_id.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DoRequestHttp implements DoRequestI {
    public QueryConfig queryConfig = null;
    public HttpServletRequest request;
    public HttpServletResponse response;
    String doId = null;
    String actType = null;

    /**
     * Wrap do service request, store http servlets inside
     */
    public DoRequestHttp(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.request = request;
        this.response = response;

        // do_id is read through getParameter, so a do_id attribute set before construction wins
        // over the submitted parameter and selects which config is loaded.
        doId = getParameter("do_id");
        actType = getParameter("act_type");

        String doconfigURL = ConstantUtil.getDoConfigURLByID(doId);
        this.queryConfig = new QueryConfig(doId, "do", "do_id", doconfigURL);
    }

    public QueryConfig getQueryConfig() throws Exception {
        if (queryConfig == null) throw new Exception("qc is null in getQueryConfig");
        return queryConfig;
    }

    public HttpServletRequest getHttpRequest() throws Exception {
        return this.request;
    }

    public HttpServletResponse getHttpResponse() throws Exception {
        return this.response;
    }

    public HttpSession getSession() throws Exception {
        if (request == null) throw new Exception("httpServletRequest is null in getSession");
        return request.getSession();
    }

    /*
      *    取得数据库id
      */
    public String getDbId() throws Exception {
        //查找参数
        String db_id = request.getParameter("_db_id_");
        //如果参数里没有，取默认
        if (db_id == null) {
            // Only the submitted _db_id_ parameter is checked, not attributes; the config default
            // is used otherwise, and a blank result becomes "", while "  main " gives "main".
            db_id = queryConfig.getValue("db_id");
        }
        //如果默认也没有，返回""
        if (db_id == null || db_id.trim().length() == 0) {
            db_id = "";
        } else {
            db_id = db_id.trim();
        }
        return db_id;
    }


    /**
     * Looks in request attributes, then request parameters, then session attributes, returning the
     * first non-null; getSession() creates a session when none exists. Stored attributes must be
     * strings, or the cast throws ClassCastException.
     */
    public String getParameter(String name) {
        String oValue = null;
        if (name == null) {
            return null;
        }
        oValue = (String) request.getAttribute(name);

        if (oValue == null) {
            oValue = request.getParameter(name);
            if (oValue == null) {
                oValue = (String) request.getSession().getAttribute(name);
                return oValue;
            } else {
                return oValue;
            }
        } else {
            return oValue;
        }
    }

    public void setParameter(String name, Object value) {
        request.setAttribute(name, value);
    }

    public void removeParameter(String name) {
        request.removeAttribute(name);
    }

    /**
     * An attribute becomes a one-element array; otherwise the submitted values are returned, with
     * no session lookup.
     */
    public String[] getParameterValues(String name) throws Exception {
        if (name == null) {
            return null;
        }
        String oValue = (String) request.getAttribute(name);


        if (oValue != null) {
            String[] strCache = {oValue};
            return strCache;
        }

        return request.getParameterValues(name);
    }

}
