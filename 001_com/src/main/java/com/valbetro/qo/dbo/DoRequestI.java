/*
 * Request contract shared by the HTTP and local do requests: string parameter lookup and writes,
 * the do QueryConfig and database id, and servlet objects, which the local form returns as null.
 */
package com.valbetro.qo.dbo;

import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface DoRequestI {
    public abstract String getParameter(String name);

    public abstract void setParameter(String name, Object value);

    public abstract void removeParameter(String name);

    public abstract String[] getParameterValues(String name) throws Exception;

    public abstract HttpSession getSession() throws Exception;

    public abstract HttpServletRequest getHttpRequest() throws Exception;

    public abstract HttpServletResponse getHttpResponse() throws Exception;

    public abstract QueryConfig getQueryConfig() throws Exception;

    public abstract String getDbId() throws Exception;
}
