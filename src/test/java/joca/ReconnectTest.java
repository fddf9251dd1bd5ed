/*
 * Opening /items fills the image cache before the server is stopped. After a restart on the same
 * ports, Cont. on the right soft key reconnects, and the open packet must list the cached image
 * URL and a count of 2.
 */
package joca;

import static kui.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The server goes away: the connection-lost form; Continue reconnects, and the open message lists
 * the images ObjectCache keeps.
 */
public class ReconnectTest {

	@Test
	public void continueReconnectsAndListsCachedImages() throws Exception {
		startServer(null);
		start();
		waitForTitle("Stand-in server");
		open("/items", "Items");
		stopServer();
		waitForTitle("Error");
		assertEquals("Cont.", softKey(true));
		int from= serverLog.size();
		startServer(null);
		press(-7);
		String open= logLine(waitForLog("<- O", from));
		assertTrue(open, open.indexOf("=/img/dot.png?w=50") != -1 && open.indexOf("cache-count=2") != -1);
		waitForTitle("Stand-in server");
	}
}
