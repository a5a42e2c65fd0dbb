/*
 * Servlet lifecycle hook: context startup forces the EDSPoolMng singleton into existence, and
 * context shutdown calls endPool to stop its observer thread.
 */
package com.ellazo.edspool;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class EDSPoolInit implements ServletContextListener {
	public void contextInitialized(ServletContextEvent sce) {

		EDSPoolMng.getInstance();
		
	}

	public void contextDestroyed(ServletContextEvent sce) {
		
		EDSPoolMng edsManager = EDSPoolMng.getInstance();
		
		edsManager.endPool();
		
	}
}
