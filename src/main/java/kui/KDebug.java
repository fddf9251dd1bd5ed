/*
 * Writes an error line and an optional stack trace to standard error.
 */
package kui;

public final class KDebug {

	public static void error(String message, Throwable t) {
		System.err.println("ERROR: "+message);
		if (t != null) {
			t.printStackTrace();
		}
	}

	private KDebug() {
	}

}
