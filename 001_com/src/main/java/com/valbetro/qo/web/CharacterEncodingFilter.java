/*
 * Servlet filter that applies a configured request character encoding, logs the request parameters
 * at debug level, then passes control on. init reads the "encoding" and "ignore" init parameters.
 * doFilter sets the encoding when ignore is on or the client sent none. It then logs each
 * parameter name and value except three password fields. A banner marks the first parameter of
 * each request.
 */
package com.valbetro.qo.web;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

public class CharacterEncodingFilter implements Filter {


    // ----------------------------------------------------- Instance Variables


    protected String encoding = null;


    protected FilterConfig filterConfig = null;

    /**
     * When true, the configured encoding overrides any encoding the client declared; when false,
     * it is applied only to requests that carry none.
     */
    protected boolean ignore = true;

    static Logger logger = Logger.getLogger(CharacterEncodingFilter.class.getName());

    // --------------------------------------------------------- Public Methods


    public void destroy() {
        this.encoding = null;
        this.filterConfig = null;
    }


    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain)
            throws IOException, ServletException {

        // Conditionally select and set the character encoding to be used
        if (ignore || (request.getCharacterEncoding()==null)) {
            // getEncoding is the hook a subclass can override to choose an encoding per request;
            // here it returns the init value, and when that is null nothing is set.
            String encoding = getEncoding(request);
            if (encoding != null)
                request.setCharacterEncoding(encoding);
        }

        // Setting the encoding must come before this first parameter access, because the container
        // decodes parameters with whatever encoding is in effect when they are first read.
        Enumeration e = request.getParameterNames();
        String name;
        int count = 0;

        while (e.hasMoreElements()) {

            // count++ == 0 holds only for the first parameter, so the banner is written once per
            // request and not at all when the request has no parameters.
            if (count++ == 0) {
                logger.debug(" ");
                logger.debug(" ");
                logger.debug("A new transaction begin .....");
            }

            name = (String) e.nextElement();

            // Values of these three password parameters are never written to the log; only their
            // absence from the output shows they were present.
            if (!(name.equals("j_password") || name.equals("old_password") ||
                  name.equals("new_password"))) {
                logger.debug(name + " :" + request.getParameter(name));
            }
        }

        // Pass control to the next filter
        chain.doFilter(request, response);

    }


    public void init(FilterConfig filterConfig) throws ServletException {

        this.filterConfig = filterConfig;
        this.encoding = filterConfig.getInitParameter("encoding");
        String value = filterConfig.getInitParameter("ignore");
        // A missing "ignore" parameter, or "true" or "yes" in any case, turns override on; any
        // other value, e.g. "false" or "no", turns it off.
        if (value == null)
            this.ignore = true;
        else if (value.equalsIgnoreCase("true"))
            this.ignore = true;
        else if (value.equalsIgnoreCase("yes"))
            this.ignore = true;
        else
            this.ignore = false;

    }


    // ------------------------------------------------------ Protected Methods


    protected String getEncoding(ServletRequest request) {

        return (this.encoding);

    }

}
