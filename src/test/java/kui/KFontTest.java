/*
 * Shrinks the canvas height setting so that the small font falls short of a twentieth of the
 * canvas. KFont must then return the medium font for SIZE_SMALL.
 */
package kui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * The phone's small, medium and large fonts are 12, 14 and 17 px high; a size too short for the
 * canvas takes the next one that is tall enough.
 */
public class KFontTest {

	@Test
	public void tooShortSmallFontTakesMediumWhenThatIsTallEnough() {
		Phone.socketPort= Phone.httpPort= 1;
		Phone.start();
		Phone.waitForTitle("Error");
		int medium= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
		int canvasHeight= KDisplay.canvasHeight;
		// small < a twentieth of the canvas = medium
		KDisplay.canvasHeight= medium*20;
		try {
			assertEquals(medium, new KFont().getFont(Font.SIZE_SMALL).getHeight());
		} finally {
			// The canvas height is a static shared with other tests in this VM, so it is restored
			// even when the assert fails.
			KDisplay.canvasHeight= canvasHeight;
		}
	}
}
