/*
 * Servlet entry point for do actions: it logs the call, wraps the servlet request as a
 * DoRequestHttp, which loads the config for do_id, and hands it with an empty DoResponse to
 * RequestHandler. Overriding service means every HTTP method takes this path.
 */
package com.valbetro.qo.dbo;

import app.sql.ActionExecutor;
import app.sql.RequestHandler;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class doAck2 extends HttpServlet {
    QueryConfig qc = null;
    ArrayList mainal = null;
    MyHashMap hp = null;

    static Logger log = Logger.getLogger(com.valbetro.qo.dbo.doAck2.class.getName());

    public void init() {
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        log.debug(new StringBuffer().append("doack doId=").append(request.getParameter("do_id")).
                append(" action=").append(request.getParameter("action")).
                append(" remoteUser=").
                append(request.getRemoteUser()).
                append(" remoteAddr=").
                append(request.getRemoteAddr()).toString());

        log.debug(new StringBuffer()
                .append("doack requestUrl=").append(request.getRequestURL())
                .append(" serverletpath=").append(request.getServletPath())
                .append("  URI=").append(request.getRequestURI())
                .append(" queryString=").append(request.getQueryString())
                .append(" contextpath=").append(request.getContextPath()).toString());


        // Any exception, including a config load failure in the DoRequestHttp constructor, is
        // logged and sent back as status 500 with the exception message as the error text.
        try {

            DoRequestHttp req = new DoRequestHttp(request, response);
            DoResponse resp = new DoResponse();

            ActionExecutor ds = new RequestHandler();
            log.debug(new StringBuffer().append("doack before processRequest ..").toString());
            // resp is not read after this call, so nothing from it reaches the client through this
            // servlet.
            ds.execute(req, resp);


            log.debug(new StringBuffer().append("doack completed!").
                    append("......... doack doId=").append(request.getParameter("do_id")).
                    append(" action=").append(request.getParameter("action")).
                    append("remoteAddr=").
                    append(request.getRemoteAddr()).toString());


        } catch (Exception e) {
            log.error(new StringBuffer().append("doAck err!").append(e.getMessage()).toString());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
