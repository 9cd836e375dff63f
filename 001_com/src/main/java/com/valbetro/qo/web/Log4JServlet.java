/*
 * Servlet that only configures log4j at init. The properties file is named by the
 * "Log4j-init-file" init parameter and resolved against the web app's real root path. Nothing is
 * configured when that parameter is absent, and GET requests get an empty response.
 */
package com.valbetro.qo.web;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.PropertyConfigurator;

public class Log4JServlet extends HttpServlet {
    public void init() {
        String path = getServletContext().getRealPath("/");
        String configfilename = getInitParameter("Log4j-init-file");
        if (configfilename != null) PropertyConfigurator.configure(path + configfilename);
    }

    public void doGet(HttpServletRequest req, HttpServletResponse res) {}
}
