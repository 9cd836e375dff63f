/*
 * Describes the request a query runs against: named parameters and attributes, the query id, the
 * aggregation type, the target database id, the query config and the underlying HTTP objects.
 * QueryController and QueryFactory work only through this interface.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.QueryConfig;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public interface QueryRequestI {
    void setParameter(String name, Object value);

    void removeParameter(String name);

    String getParameter(String name);

    void setQid(String qid);

    String getQid();

    void setAggType(String aggType);

    String getAggType();

    boolean isTimeBasedAggType();

    int getType() throws Exception;

    HttpSession getSession() throws Exception;

    HttpServletRequest getHttpRequest() throws Exception;

    HttpServletResponse getHttpResponse() throws Exception;

    String getDbId() throws Exception;

    QueryConfig getQueryConfig() throws Exception;

    void setAttribute(String name, Object value);

    void removeAttribute(String name);

    Object getAttribute(String name);
}
