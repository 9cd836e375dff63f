/*
 * Web-app lifecycle listener. At startup it configures log4j from Log4J.lcf under WEB-INF, logs
 * the context's resource and real paths, and loads system parameters through SysPara. At shutdown
 * it removes the "beanManager" context attribute. Failures after logging is configured are logged
 * but not rethrown, so the application still starts.
 */
package com.valbetro.qo.web;

import com.valbetro.qo.util.SysPara;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public final class ContextListener implements ServletContextListener {

    private ServletContext servletContext = null;

    /**
     * Remove the context attribute for our bean
     */
    public void contextDestroyed(ServletContextEvent event) {
        servletContext.removeAttribute("beanManager");
        servletContext.log("contextDestroyed()");

        servletContext = null;
    }

    /**
     * Configure log4j from WEB-INF and load the system parameters.
     */
    public void contextInitialized(ServletContextEvent event) {
        servletContext = event.getServletContext();

        ServletContext sc = event.getServletContext();
        String path = sc.getRealPath("/WEB-INF/");
        // Logging is configured first so the logger obtained on the next line, and every later log
        // call, uses this configuration.
        PropertyConfigurator.configure(path + "/" + "Log4J.lcf");
        Logger logger = Logger.getLogger(ContextListener.class.getName());

        try {
            logger.info(" ");
            logger.info(" ");
            logger.info(" ");
            logger.info(
                    "----------------------------------------------------------------------------");
            logger.info("starting ContextListener....");
            logger.info("server context resource=" + sc.getResource("/") +
                        "  realPath=" + sc.getRealPath("/"));
			
			// An instance is built from the servlet context and then discarded; only its side
			// effects are kept before the static reload runs.
			new SysPara(sc);
			SysPara.reload();
			
            logger.info("ContextListener start completed. ");
        } catch (Exception e) {
            logger.error("ContextListener start failed!" + e);
        }


    }

}
