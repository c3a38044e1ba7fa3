/*
 * A JUnit rule that gives each test its own MessageServer and routes HTTP to it through the
 * JVM-wide proxy properties.
 */
package com.valterix.message;

import org.junit.rules.ExternalResource;

import java.io.File;

import server.MessageServer;

/** Runs the message server stand-in on the given data file and points HTTP at it as a proxy. */
public class StandIn extends ExternalResource {
	private final String data;
	/**
	 * Public so tests can stop the server early or read the requests it received.
	 */
	public MessageServer server;

	public StandIn(String data) {
		this.data = data;
	}

	@Override
	protected void before() throws Exception {
		// The data path is resolved against the working directory, and getPort() supplies the port
		// the proxy setting needs.
		server = new MessageServer(0, new File(data));
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@Override
	protected void after() {
		// The properties are global, so they are cleared here; otherwise later code in the JVM
		// would route through a closed port.
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
