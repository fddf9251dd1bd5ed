/*
 * Stand-in for the phone's push registry, which MicroEmulator lacks: javax.microedition.io.PushRegistry
 * hands every call to the class org.microemu.microedition.io.PushRegistryImpl, whose copy in
 * microemu-javase registers nothing, so this one, of the same name, must come before that jar on
 * the class path (target/classes does). The registered connections ("sms://:5000") are kept one a
 * line in the file named by the system property push-registry (default push-registry.txt in
 * java.io.tmpdir), so they last across starts. A connection has a message waiting when the SMS
 * stand-in's inbox holds one for its port. The MIDlet and filter are not kept; alarms are not had.
 */
package org.microemu.microedition.io;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.sms.Connection;
import org.microemu.microedition.Implementation;

public class PushRegistryImpl implements PushRegistryDelegate, Implementation {

	public void registerConnection(String connection, String midlet, String filter) throws IOException {
		Vector all = read();
		// A connection already registered stays as it is, with no error; MIDP 2.0's PushRegistry
		// throws IOException for it.
		if (!all.contains(connection)) {
			all.addElement(connection);
			write(all);
		}
	}

	public boolean unregisterConnection(String connection) {
		try {
			Vector all = read();
			if (!all.removeElement(connection)) {
				return false;
			}
			write(all);
			return true;
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public String[] listConnections(boolean available) {
		try {
			Vector all = read();
			for (int i = all.size() - 1; available && i >= 0; i--) {
				if (Connection.waiting((String) all.elementAt(i), false) == null) {
					all.removeElementAt(i);
				}
			}
			String[] list = new String[all.size()];
			all.copyInto(list);
			return list;
		} catch (IOException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * Always null here; MIDP 2.0 gives the MIDlet registered for a connection of this suite, and
	 * null only for one that is not registered.
	 */
	public String getMIDlet(String connection) {
		return null;
	}

	public String getFilter(String connection) {
		return null;
	}

	public long registerAlarm(String midlet, long time) throws ConnectionNotFoundException {
		throw new ConnectionNotFoundException("no alarms");
	}

	private static File file() {
		return Connection.file("push-registry");
	}

	private static Vector read() throws IOException {
		return Connection.readLines(file());
	}

	private static void write(Vector all) throws IOException {
		Connection.writeLines(file(), all, false);
	}
}
