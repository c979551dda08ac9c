/*
 * Starts a bare embedded Jetty on a free port with only TimeZoneDetectionFilter mapped to
 * /kinetic/DisplayPage, and sends it one ajax-style request carrying tzOffset=-60.
 */
package com.norlelio.ksr.web.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class TimeZoneDetectionFilterTest {

	@Test
	public void ajaxOffsetIsStoredInTheTzCookieAndEchoed() throws Exception {
		Server server = new Server(0);
		ServletContextHandler context = new ServletContextHandler(server, "/kinetic");
		context.addFilter(TimeZoneDetectionFilter.class, "/DisplayPage", EnumSet.of(DispatcherType.REQUEST));
		server.start();
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/kinetic/DisplayPage?tzOffset=-60").openConnection();
			// With this header the request counts as ajax, and the test expects a tz cookie plus a
			// JSON body that echoes the offset.
			c.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			assertEquals(200, c.getResponseCode());
			assertTrue(c.getHeaderField("Set-Cookie").startsWith("tz=-60"));
			try (InputStream in = c.getInputStream()) {
				assertEquals("{\"responseCode\":200,\"responseMessage\":\"-60\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
			}
		} finally {
			// Stopped in finally so the server and its port are released even when an assertion
			// fails.
			server.stop();
		}
	}
}
