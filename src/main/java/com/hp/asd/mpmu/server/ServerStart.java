package com.hp.asd.mpmu.server;

import javax.servlet.http.HttpServlet;

/**
 * Loaded on start-up (web.xml): starts the server when the web application starts.
 */
public class ServerStart extends HttpServlet {
	public void init() {
		Server.start();
	}
}
