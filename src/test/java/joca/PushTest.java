/*
 * Runs the wake-up twice. Each round ends the MIDlet, writes one message for port 5000 into the
 * inbox file and starts again. The open packet must then carry wakeup=true, and the inbox must be
 * emptied.
 */
package joca;

import static kui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Push wake-up: a page registers sms://:5000; each next start, with a text message waiting for
 * that port, takes the message and opens with wakeup=true.
 */
public class PushTest {

	@Test
	public void startWithWaitingMessageWakesUp() throws Exception {
		File registry= new File("target/push-registry.txt"), inbox= new File("target/sms-inbox.txt");
		// Deleting the registry file drops any port left registered by an earlier run, so only the
		// /push page can register it.
		registry.delete();
		System.setProperty("push-registry", registry.getPath());
		System.setProperty("sms-inbox", inbox.getPath());
		startServer(null);
		start();
		waitForTitle("Stand-in server");
		open("/push", "Push wake-up");
		// The second wake-up opens the port again, which the first must have closed.
		for (int wakeup= 0; wakeup < 2; wakeup++) {
			final MIDlet midlet= MIDletBridge.getCurrentMIDlet();
			Joca.gotoUrl("/client/exit", false);
			waitFor("MIDlet ended", new Condition() {
				public boolean holds() {
					return MIDletBridge.getCurrentMIDlet() != midlet;
				}
			});
			Files.write(inbox.toPath(), "sms://+15550100:5000\thello\n".getBytes("UTF-8"));
			// The index is taken before start, so only this start's open and G lines can match.
			int from= serverLog.size();
			start();
			String open= logLine(waitForLog("<- O", from));
			assertTrue(open, open.indexOf("wakeup=true") != -1);
			waitForLog("<- G /start", from);
			assertEquals(0, inbox.length());
		}
	}
}
