/*
 * Stand-in for the SMS network this machine lacks. MicroEmulator opens "sms:" with the class
 * org.microemu.cldc.sms.Connection; microemu-jsr-120 has one that opens nothing (returns null), so
 * this one, of the same name, must come before that jar on the class path (target/classes does).
 * send records each text message as one line "address<TAB>text" (backslash, newline and carriage
 * return escaped) appended to the file named by the system property sms-outbox (default
 * sms-outbox.txt in java.io.tmpdir), and prints the line to stderr. Nothing ever arrives.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	/** The URL opened, e.g. "sms://12345": the address of new messages. */
	private String url;

	private boolean closed;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		url = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, url);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		return new Text(address);
	}

	public int numberOfSegments(Message msg) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("no messages arrive on this network");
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
		String payload = text.getPayloadText() == null ? "" : text.getPayloadText();
		String line = text.getAddress() + "\t"
				+ payload.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
		File outbox = new File(System.getProperty("sms-outbox",
				new File(System.getProperty("java.io.tmpdir"), "sms-outbox.txt").getPath()));
		synchronized (Connection.class) {
			Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
			try {
				out.write(line + "\n");
			} finally {
				out.close();
			}
		}
		System.err.println("sms sent: " + line);
	}

	public void setMessageListener(MessageListener listener) {
		// nothing arrives, so nothing is notified
	}

	public void close() {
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
