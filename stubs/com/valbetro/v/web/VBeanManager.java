/*
 * Stand-in for the maker's V server, which hosts the lcall plug-ins (VBizExecuterI); only the
 * members the plug-ins call.
 */
package com.valbetro.v.web;

import java.util.HashMap;
import java.util.Iterator;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

import com.valbetro.b.b.web.AP;

/**
 * Starts the server threads named in the settings (servers=Name,...; server.Name=class) when the
 * web app starts, stops them when it stops, and finds them by name.
 */
public class VBeanManager implements ServletContextListener {
	static Logger logger = Logger.getLogger(VBeanManager.class.getName());
	static HashMap servers = new HashMap();

	public static Object getServerByName(String name) {
		synchronized (servers) {
			return servers.get(name);
		}
	}

	public void contextInitialized(ServletContextEvent event) {
		try {
			AP.reload();
			String[] names = AP.getStringConfig("servers", "").split(",");
			for (int i = 0; i < names.length; i++) {
				String name = names[i].trim();
				if (name.length() == 0) continue;
				Object server = Class.forName(AP.getStringConfig("server." + name, "")).newInstance();
				server.getClass().getMethod("startT").invoke(server);
				synchronized (servers) {
					servers.put(name, server);
				}
				logger.info("VBeanManager started " + name);
			}
		} catch (Exception e) {
			logger.error("VBeanManager start failed " + e);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		synchronized (servers) {
			for (Iterator it = servers.values().iterator(); it.hasNext();) {
				Object server = it.next();
				try {
					server.getClass().getMethod("stopT").invoke(server);
				} catch (Exception e) {
					logger.error("VBeanManager stop failed " + e);
				}
			}
			servers.clear();
		}
	}
}
