/*
 * Starts the server with --no-socket, then the phone; after the first page, checks that the client
 * uses HTTP, that its open packet's log line starts "http-", and that /items still opens.
 */
package network;

import static kui.Phone.*;
import static org.junit.Assert.*;

import joca.Joca;

import org.junit.Test;

/**
 * With the socket port closed the MIDlet falls back to HTTP polling and browses the same way.
 */
public class HttpTest {

	@Test
	public void browsesOverHttpWhenSocketIsClosed() throws Exception {
		startServer("--no-socket");
		start();
		waitForTitle("Stand-in server");
		assertTrue(Joca.comHandler.isUsingHttp());
		assertTrue(logLine(waitForLog("<- O")).startsWith("http-"));
		open("/items", "Items");
	}
}
