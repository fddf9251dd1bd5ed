/*
 * Runs the server as a child JVM and the MIDlet in this JVM. It gives tests polling waits on the
 * server's output lines and on KDisplay's current screen. startServer must come before start,
 * since start passes the chosen ports to the MIDlet as system properties; tests with no server set
 * both ports to 1 first. serverLog only grows, so callers take its size as a starting index.
 */
package kui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Test driver: starts the stand-in server as its own process on free loopback ports, and the
 * MIDlet in MicroEmulator (Headless, in this JVM, system class loader so its statics are ours),
 * pointed at the server by Joca's override properties; presses keys and waits for screens.
 */
public final class Phone {

	/**
	 * Vector is synchronized: the reader thread appends while test threads read.
	 */
	public static final Vector serverLog= new Vector();
	private static Process server;
	public static int socketPort, httpPort;

	/**
	 * Binding port 0 lets the system pick a free port, which is released again for the server to
	 * bind.
	 */
	private static int freePort() throws Exception {
		ServerSocket s= new ServerSocket(0);
		int port= s.getLocalPort();
		s.close();
		return port;
	}

	public static void startServer(String option) throws Exception {
		// Ports already set are kept, so a server restarted in the same test, or a test that set
		// port 1, keeps the ports the MIDlet was given.
		socketPort= socketPort == 0 ? freePort() : socketPort;
		httpPort= httpPort == 0 ? freePort() : httpPort;
		// Under Maven Surefire the test class path is in this property, and the child needs it to
		// find StandInServer.
		String cp= System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder pb= new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
				"server.StandInServer", "--socket-port", ""+socketPort, "--http-port", ""+httpPort);
		if (option != null) {
			pb.command().add(option);
		}
		// Stderr is merged so the reader thread sees all the server's output.
		server= pb.redirectErrorStream(true).start();
		final Process started= server;
		// The hook kills the child if the JVM ends without stopServer.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				started.destroy();
			}
		});
		final BufferedReader in= new BufferedReader(new InputStreamReader(server.getInputStream()));
		// Copies every output line into serverLog until the stream closes; a read error just ends
		// the thread.
		new Thread() {
			public void run() {
				try {
					for (String line= in.readLine(); line != null; line= in.readLine()) {
						serverLog.addElement(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		waitForLog("stand-in server");
	}

	public static void stopServer() throws Exception {
		server.destroy();
		// Waiting until the process has exited makes sure the port is closed before the test goes
		// on.
		server.waitFor();
	}

	/** Options go to MicroEmulator before its own, e.g. "--rms", "file". */
	public static void start(String... options) {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("override-server", "localhost");
		System.setProperty("override-socket-port", ""+socketPort);
		System.setProperty("override-http-port", ""+httpPort);
		Vector args= new Vector(Arrays.asList(options));
		// Given options come before these fixed arguments; the system class loader makes the
		// MIDlet's classes the test's own, so fields such as Joca.player are visible to asserts.
		args.addAll(Arrays.asList("--usesystemclassloader", "--propertiesjad", "src/main/jad/joca.jad", "joca.Joca"));
		Headless.main((String[]) args.toArray(new String[0]));
	}

	public interface Condition {
		boolean holds();
	}

	public static void waitFor(String what, Condition c) {
		// Polls every 50 ms for up to 20 seconds, then fails the test with an AssertionError
		// naming what it waited for.
		long end= System.currentTimeMillis()+20000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for "+what);
			}
			lanbenex.Tools.sleep(50);
		}
	}

	/**
	 * Waits for a server log line holding text, after line from; returns its index.
	 */
	public static int waitForLog(final String text, final int from) {
		// A one-element array lets the anonymous Condition hand the index back.
		final int[] found= {-1};
		// The failure message includes the whole log, to show what the server did print.
		waitFor("server log: "+text+" in "+serverLog, new Condition() {
			public boolean holds() {
				for (int i= from; i < serverLog.size(); i++) {
					if (((String) serverLog.elementAt(i)).indexOf(text) != -1) {
						found[0]= i;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	public static int waitForLog(String text) {
		return waitForLog(text, 0);
	}

	public static String logLine(int i) {
		return (String) serverLog.elementAt(i);
	}

	public static KBasicForm form() {
		KDisplay d= KDisplay.self;
		// Gives null when there is no display yet or when a native screen such as a TextBox is
		// current.
		return d == null || !(d.getCurrent() instanceof KBasicForm) ? null : (KBasicForm) d.getCurrent();
	}

	/**
	 * Waits until a form with this title is current and its wait screen is gone.
	 */
	public static KBasicForm waitForTitle(final String title) {
		waitFor("form "+title, new Condition() {
			public boolean holds() {
				// A loadingProgress of -1 means the wait screen is gone; setCurrent resets it to
				// -1.
				return form() != null && title.equals(form().getTitle()) && KDisplay.self.loadingProgress == -1;
			}
		});
		return form();
	}

	public static void press(int keyCode) {
		KDisplay.self.keyPressed(keyCode);
		// Repainting after each key lets the next check see the updated screen.
		KDisplay.self.serviceRepaints();
	}

	public static Object waitForScreen(final Class type) {
		waitFor("screen "+type, new Condition() {
			public boolean holds() {
				// Native MIDP screens such as TextBox and the date Form are current on
				// midpDisplay, not on KDisplay.self.
				return type.isInstance(KDisplay.midpDisplay.getCurrent());
			}
		});
		return KDisplay.midpDisplay.getCurrent();
	}

	public static void pressAction(int gameAction) {
		// The game action is mapped to a key code through the display, so it matches the emulated
		// phone.
		press(KDisplay.self.getKeyCode(gameAction));
	}

	public static KDisplay self() {
		return KDisplay.self;
	}

	public static KItem item(int i) {
		return form().item(i);
	}

	public static String waitText() {
		return KDisplay.self.loadingText;
	}

	public static boolean popupShown() {
		return KDisplay.self.popup.isValid();
	}

	public static KBasicForm open(String url, String title) {
		joca.Joca.gotoUrl(url, false);
		return waitForTitle(title);
	}

	/**
	 * false asks for the left soft command and true for the right; null when there is none.
	 */
	public static String softKey(boolean right) {
		Command c= KDisplay.softCommand(form(), right);
		return c == null ? null : c.getLabel();
	}

	public static String focussedText() {
		KItem item= form().getFocussedItem();
		// Any other item is shown through String.valueOf, so no focussed item gives the text null.
		return item instanceof KStringItem ? ((KStringItem) item).getText() : String.valueOf(item);
	}
}
