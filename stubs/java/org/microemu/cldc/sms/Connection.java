/*
 * Stand-in for the SMS network this machine lacks. MicroEmulator opens "sms:" with the class
 * org.microemu.cldc.sms.Connection; microemu-jsr-120 has one that opens nothing (returns null), so
 * this one, of the same name, must come before that jar on the class path (target/classes does).
 * send records each text message as one line "address<TAB>text" (backslash, newline and carriage
 * return escaped) appended to the file named by the system property sms-outbox (default
 * sms-outbox.txt in java.io.tmpdir), and prints the line to stderr. Messages arrive through the
 * file named by the system property sms-inbox (default sms-inbox.txt in java.io.tmpdir), one a
 * line in the same form, its address ending in the port it is sent to ("sms://+15550100:5000");
 * receive takes the first line for the port of the URL opened ("sms://:5000") out of the file,
 * waiting for one if there is none. As on a phone, a port opened to receive ("sms://:5000") can't
 * be opened again until that connection is closed. The push registry stand-in asks waiting() for
 * a message.
 */
package org.microemu.cldc.sms;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	/** The URL opened, e.g. "sms://12345": the address of new messages. */
	private String url;

	private boolean closed;

	/** The ports of the receiving connections open. */
	private static final Vector receiving = new Vector();

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		url = name;
		if (name.startsWith("sms://:")) {
			synchronized (receiving) {
				if (receiving.contains(port(name))) {
					throw new IOException("port in use: " + name);
				}
				receiving.addElement(port(name));
			}
		}
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		// Only text messages are made here; JSR-120 also makes a BinaryMessage for BINARY_MESSAGE,
		// which throws IllegalArgumentException in this stub.
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new Text(address);
	}

	public int numberOfSegments(Message msg) {
		// Always 1 here, whatever the payload; JSR-120 gives the number of segments the message
		// needs, and 0 if it can't be sent.
		return 1;
	}

	public Message receive() throws IOException {
		String line;
		while ((line = waiting(url, true)) == null) {
			if (closed) {
				throw new InterruptedIOException("connection closed");
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				throw new InterruptedIOException("interrupted");
			}
		}
		int tab = line.indexOf('\t');
		Text text = new Text(tab == -1 ? line : line.substring(0, tab));
		StringBuffer payload = new StringBuffer();
		for (int i = tab + 1; tab != -1 && i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length()) {
				c = line.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c;
			}
			payload.append(c);
		}
		text.setPayloadText(payload.toString());
		return text;
	}

	/**
	 * The first inbox line addressed to the port of url, or null if none; take removes it from
	 * the inbox.
	 */
	public static String waiting(String url, boolean take) throws IOException {
		File inbox = file("sms-inbox");
		synchronized (Connection.class) {
			Vector lines = readLines(inbox);
			for (int i = 0; i < lines.size(); i++) {
				String line = (String) lines.elementAt(i);
				int tab = line.indexOf('\t');
				if (!port(tab == -1 ? line : line.substring(0, tab)).equals(port(url))) {
					continue;
				}
				if (take) {
					lines.removeElementAt(i);
					writeLines(inbox, lines, false);
				}
				return line;
			}
			return null;
		}
	}

	/** The file named by the system property, default the property's name + ".txt" in java.io.tmpdir. */
	public static File file(String property) {
		return new File(System.getProperty(property,
				new File(System.getProperty("java.io.tmpdir"), property + ".txt").getPath()));
	}

	/** The lines of the file, none if it is missing. */
	public static Vector readLines(File file) throws IOException {
		Vector lines = new Vector();
		if (file.exists()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.addElement(line);
				}
			} finally {
				in.close();
			}
		}
		return lines;
	}

	/** Writes the lines, a newline after each, replacing the file or appending to it. */
	public static void writeLines(File file, Vector lines, boolean append) throws IOException {
		Writer out = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
		try {
			for (int i = 0; i < lines.size(); i++) {
				out.write(lines.elementAt(i) + "\n");
			}
		} finally {
			out.close();
		}
	}

	/** The port of an "sms://host:port" address, "" if it names none. */
	private static String port(String address) {
		int colon = address.indexOf(':', "sms://".length());
		return colon == -1 ? "" : address.substring(colon + 1);
	}

	public void send(Message msg) throws IOException {
		if (closed) {
			throw new IOException("connection closed");
		}
		if (!(msg instanceof TextMessage)) {
			throw new IllegalArgumentException("only text messages");
		}
		TextMessage text = (TextMessage) msg;
		if (text.getAddress() == null) {
			throw new IllegalArgumentException("no address");
		}
		// There is no length check: JSR-120's send throws IllegalArgumentException for a payload
		// longer than the protocol allows, while here a payload of any length is written.
		String payload = text.getPayloadText() == null ? "" : text.getPayloadText();
		String line = text.getAddress() + "\t"
				+ payload.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
		Vector lines = new Vector();
		lines.addElement(line);
		synchronized (Connection.class) {
			writeLines(file("sms-outbox"), lines, true);
		}
		System.err.println("sms sent: " + line);
	}

	public void setMessageListener(MessageListener listener) {
		// receive waits for messages; nothing is notified
	}

	public void close() {
		if (!closed && url.startsWith("sms://:")) {
			receiving.removeElement(port(url));
		}
		closed = true;
	}

	private static class Text implements TextMessage {

		private String address;
		private String payload;

		Text(String address) {
			this.address = address;
		}

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return payload;
		}

		public void setPayloadText(String payload) {
			this.payload = payload;
		}
	}
}
