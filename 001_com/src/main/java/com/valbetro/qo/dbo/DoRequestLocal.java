/*
 * Stands in for an HTTP do request outside a servlet: parameters and attributes share one map, and
 * the do config is loaded through SysPara by the do id given at construction.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class DoRequestLocal implements DoRequestI {
    public QueryConfig queryConfig = null;
    HashMap attributes = new HashMap();
    String doId = null;
    String label = null;

    public DoRequestLocal(String doId) throws Exception {
        this.doId = doId;

        // do_id is stored as a parameter so getParameter("do_id") answers as it does for the HTTP
        // form.
        setParameter("do_id", doId);

        this.queryConfig = SysPara.loadDoConfig(doId);
    }

    public QueryConfig getQueryConfig() throws Exception {
        if (queryConfig == null) throw new Exception("qc is null in getQueryConfig");
        return queryConfig;
    }

    /**
     * No servlet objects exist here, so callers that use them on a local request get null.
     */
    public HttpServletRequest getHttpRequest() throws Exception {
        return null;
    }

    public HttpServletResponse getHttpResponse() throws Exception {
        return null;
    }


    public HttpSession getSession() throws Exception {
        return null;
    }

    /*
     *    取得数据库id
     */
    public String getDbId() throws Exception {
        String dbId = null;

        //查找参数
        dbId = (String) attributes.get("_db_id_");

        //如果参数里没有，取默认
        if (dbId == null) {
            // Only the map entry _db_id_ overrides the config's db_id; blanks become "" and other
            // values are trimmed.
            dbId = queryConfig.getValue("db_id");
        }
        //如果默认也没有，返回""
        if (dbId == null || dbId.trim().length() == 0) {
            dbId = "";
        } else {
            dbId = dbId.trim();
        }

        return dbId;

    }

    public void setParameter(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeParameter(String name) {
        attributes.remove(name);
    }

    /**
     * Values set through setParameter or setAttribute must be strings here, or the cast throws
     * ClassCastException.
     */
    public String getParameter(String name) {
        String oValue = null;

        oValue = (String) attributes.get(name);

        return oValue;
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Always an empty array, whatever is stored.
     */
    public String[] getParameterValues(String name) throws Exception {
        String[] t = new String[0];
        return t;
    }
}
