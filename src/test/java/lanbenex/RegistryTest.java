/*
 * Starts the MIDlet with no server so Registry is loaded, then sets, clears and closes values and
 * reads them back.
 */
package lanbenex;

import static org.junit.Assert.*;

import kui.Phone;

import org.junit.Test;

/**
 * Temporary values win over persistent ones and are dropped by clear(false); persistent ones come
 * back from the record store after close; unset keys come from the JAD.
 */
public class RegistryTest {

	@Test
	public void temporaryPersistentAndJadValues() {
		Phone.socketPort= Phone.httpPort= 1;
		Phone.start();
		Phone.waitForTitle("Error");
		assertEquals("/start", Registry.getStartpath());
		assertEquals("5190", Registry.get("network.connection.socketPort", null));
		Registry.set("a.b", "kept", true);
		Registry.set("a.b", "temp", false);
		Registry.set("gone", "x", true);
		// Setting null removes the persistent value, so get falls back to the given default, def.
		Registry.set("gone", null, true);
		assertEquals("temp", Registry.get("a.b", null));
		Registry.clear(false);
		assertEquals("kept", Registry.get("a.b", null));
		// After close, get still returns kept, read back from the record store.
		Registry.close();
		assertEquals("kept", Registry.get("a.b", null));
		assertEquals("def", Registry.get("gone", "def"));
	}
}
