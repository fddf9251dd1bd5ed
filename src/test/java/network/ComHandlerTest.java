/*
 * Acts as its own MessageHandler: receivePacket hands each decoded packet to messageReceived,
 * which keeps its type, resource, parameters and data in fields for the asserts. body writes a
 * packet body with DataOutputStream: resource, parameter count, key and value pairs, then data
 * length and bytes. The tests cover the layout writePacket gives, reading plain and scrambled
 * gzipped packets, the order of packets on close over a real socket, and the maintenance packet.
 */
package network;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.zip.GZIPOutputStream;

import joca.MessageHandler;

import org.junit.Test;

/**
 * The framing of the link both ways, and the scrambled, gzipped form of server packets.
 */
public class ComHandlerTest implements MessageHandler {

	char type;
	String resource;
	Hashtable params;
	byte[] data;

	public boolean messageReceived(char t, String r, Hashtable p, byte[] d) {
		type= t;
		resource= r;
		params= p;
		data= d;
		return true;
	}

	public void notifyTerminated(Exception e) {
	}

	public void notifyProgress(int a, int b, int c) {
	}

	private static byte[] body(String resource, byte[] bin) throws IOException {
		ByteArrayOutputStream b= new ByteArrayOutputStream();
		DataOutputStream d= new DataOutputStream(b);
		d.writeUTF(resource);
		d.writeInt(1);
		d.writeUTF("imgCnt");
		d.writeUTF("2");
		d.writeInt(bin.length);
		d.write(bin);
		return b.toByteArray();
	}

	private static DataInputStream in(byte[] b) {
		return new DataInputStream(new ByteArrayInputStream(b));
	}

	@Test
	public void writesPacketsInTheServersFraming() throws IOException {
		ByteArrayOutputStream b= new ByteArrayOutputStream();
		Hashtable p= new Hashtable();
		p.put("k", "v");
		NetworkUtil.writePacket(new DataOutputStream(b), 'G', "/p", p, new byte[] {7});
		DataInputStream d= in(b.toByteArray());
		// writePacket puts the type byte first and no length before it; the final -1 shows nothing
		// follows the data.
		assertEquals('G', d.read());
		assertEquals("/p", d.readUTF());
		assertEquals(1, d.readInt());
		assertEquals("k", d.readUTF());
		assertEquals("v", d.readUTF());
		assertEquals(1, d.readInt());
		assertEquals(7, d.read());
		assertEquals(-1, d.read());
	}

	@Test
	public void readsPlainAndScrambledGzippedPackets() throws IOException {
		byte[] plain= body("/img/a.png", new byte[] {1, 2, 3});
		// A plain frame is the type byte followed straight by the body.
		byte[] frame= new byte[plain.length+1];
		frame[0]= 'I';
		System.arraycopy(plain, 0, frame, 1, plain.length);
		new ComHandler(this, null).receivePacket(in(frame));
		assertEquals('I', type);
		assertEquals("/img/a.png", resource);
		assertEquals("2", params.get("imgCnt"));
		assertArrayEquals(new byte[] {1, 2, 3}, data);

		ByteArrayOutputStream z= new ByteArrayOutputStream();
		GZIPOutputStream gz= new GZIPOutputStream(z);
		gz.write(body("/start", new byte[] {9}));
		gz.close();
		byte[] scrambled= z.toByteArray();
		// scrambleData changes the array in place; the frame is type byte, int length, then the
		// scrambled gzip bytes, which a ComHandler holding the same key string unscrambles and
		// inflates.
		NetworkUtil.scrambleData(NetworkUtil.processScrambleKey("0a1b2c"), scrambled);
		ByteArrayOutputStream f= new ByteArrayOutputStream();
		DataOutputStream d= new DataOutputStream(f);
		d.write('P');
		d.writeInt(scrambled.length);
		d.write(scrambled);
		new ComHandler(this, "0a1b2c").receivePacket(in(f.toByteArray()));
		assertEquals('P', type);
		assertEquals("/start", resource);
		assertArrayEquals(new byte[] {9}, data);
	}

	@Test
	public void closeSendsTheTerminationAfterAPendingPacket() throws IOException {
		ServerSocket server= new ServerSocket(0);
		ComHandler link= new ComHandler(this, null);
		link.socketConnect("localhost", ""+server.getLocalPort(), 5);
		Socket s= server.accept();
		// The timeout turns a missing C packet into a failing read instead of a hung test.
		s.setSoTimeout(10000);
		link.sendMessage('G', "/p", null, null, false);
		link.close();
		DataInputStream in= new DataInputStream(s.getInputStream());
		StringBuffer types= new StringBuffer();
		// On the socket each packet is an int length followed by its bytes, the first being the
		// type; empty packets are skipped, and GC shows the pending G went out before close's C
		// with nothing between.
		while (types.indexOf("C") == -1) {
			byte[] packet= new byte[in.readInt()];
			in.readFully(packet);
			if (packet.length > 0) {
				types.append((char) packet[0]);
			}
		}
		assertEquals("GC", types.toString());
		s.close();
		server.close();
	}

	@Test
	public void maintenanceEndsTheLink() {
		try {
			// A lone M byte makes receivePacket throw IOException with the message MAINTENANCE;
			// returning normally fails the test.
			new ComHandler(this, null).receivePacket(in(new byte[] {'M'}));
			fail();
		} catch (IOException e) {
			assertEquals("MAINTENANCE", e.getMessage());
		}
	}
}
