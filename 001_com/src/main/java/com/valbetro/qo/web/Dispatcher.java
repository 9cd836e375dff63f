/*
 * Servlet that routes three acknowledgement paths to follow-up paths by forwarding within the same
 * context: /queryAck to /queryAck2, /doAck to /doAck2 and /foAck to /foAck2. GET is handled
 * exactly as POST. Any other servlet path is only logged, and nothing is written to the response.
 */
package com.valbetro.qo.web;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class Dispatcher extends HttpServlet {

    static Logger logger = Logger.getLogger(Dispatcher.class.getName());

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        doPost(request, response);
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response)  {
        // Creates a session if none exists, so the forward targets always run with one.
        request.getSession();
        String myScreen = request.getServletPath();
        // Set before any check, so the forward target can read the original servlet path after the
        // forward has changed it.
        request.setAttribute("selectedScreen", myScreen);
        if (myScreen == null) {
            logger.error("dispatcher error! invalid screen=" + myScreen);
            return;
        }

        if (myScreen.equals("/queryAck")) {

            ServletContext servletContext ;
            RequestDispatcher rd = null;

            try {
                servletContext  = this.getServletContext();
                rd = servletContext.getRequestDispatcher("/queryAck2");
				// Any forward failure, such as a null dispatcher or an already committed response,
				// is caught and logged, and the method returns without a response.
				rd.forward(request, response);
            } catch (Exception e) {
                logger.error("queryack forward error" + e.getMessage());
            }
            return;
        }
        if (myScreen.equals("/doAck")) {

            ServletContext servletContext  ;

            RequestDispatcher rd = null;
            try {

                servletContext  = this.getServletContext();

                rd = servletContext.getRequestDispatcher("/doAck2");
                rd.forward(request, response);
            } catch (Exception e) {
                logger.error("doack forward error" + e.getMessage());
            }
            return;
        }
        if (myScreen.equals("/foAck")) {

            ServletContext servletContext  ;

            RequestDispatcher rd = null;
            try {
                servletContext  = this.getServletContext();
                rd = servletContext.getRequestDispatcher("/foAck2");
                rd.forward(request, response);
            } catch (Exception e) {
                logger.error("doack forward error" + e.getMessage());
            }
            return;
        }
        // An unknown path falls through to here; nothing is sent, so the client gets an empty
        // response.
        logger.error("dispatcher forward error! invalid screen=" + myScreen);

    }
}
