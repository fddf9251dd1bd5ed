/*
 * Port 1 leaves nothing to connect to. The Error form shows Exit on the left soft key and no right
 * command; -6 fires Exit, and the test waits until the emulator's current MIDlet changes.
 */
package joca;

import static org.junit.Assert.*;

import javax.microedition.midlet.MIDlet;

import kui.Phone;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start with no server: the connection-lost form, and Exit on its left soft key ends the MIDlet.
 */
public class StartTest {

	@Test
	public void startWithoutServerEndsOnConnectionLostForm() throws Exception {
		Phone.socketPort= Phone.httpPort= 1;
		Phone.start();
		Phone.waitForTitle("Error");
		assertEquals("Exit", Phone.softKey(false));
		assertNull(Phone.softKey(true));
		MIDlet midlet= MIDletBridge.getCurrentMIDlet();
		Phone.press(-6);
		Phone.waitFor("MIDlet ended", new Phone.Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}
}
