/*
 * Shows a word-wrapped message in a framed box two-thirds of the content width that slides down
 * from above the top edge and later slides back up. init wraps the text, sets the expiry time and
 * parks the box fully above view. Each tick call moves it 10 pixels toward y 0 until it is fully
 * shown. Once the expiry time has passed and a key is pressed, tick moves it up 10 pixels per call
 * and then drops the message, so isValid turns false. paintPopup draws the box at its current
 * offset.
 */
package kui;

import javax.microedition.lcdui.Graphics;

public class KPopup
{
	private WordWrap popupMessage;
	public long popupTime;
	public long popupReleaseTime;
	private int popupY;

	public void init(String message, int duration)
	{
		popupMessage = new WordWrap(KStyle.getStyle(24), message, KDisplay.contentWidth * 2 / 3 - 2 * KDisplay.border);
		if (duration >= 0)
		{
			// A non-negative duration expires that many milliseconds from now with no release
			// time.
			popupTime = duration + System.currentTimeMillis();
			popupReleaseTime = 0;
		}
		else
		{
			// A negative duration uses its magnitude for both: -3000 expires 3000 ms from now and
			// stores 3000 as the release time.
			popupTime = -duration + System.currentTimeMillis();
			popupReleaseTime = -duration;
		}
		// Starting at minus the text height puts the box entirely above the visible area.
		popupY = -popupMessage.getHeight();
	}

	public boolean isValid()
	{
		return popupMessage != null;
	}

	public void paintPopup(Graphics g, KStyle style)
	{
		int w = KDisplay.contentWidth / 3 * 2;
		// Only the horizontal alignment bits are kept; HCENTER, or no horizontal bit at all, falls
		// to the centred default.
		int align = style.align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
		int x;
		switch (align)
		{
			case Graphics.LEFT:
				x = 0;
				break;
			case Graphics.RIGHT:
				x = KDisplay.contentWidth - w;
				break;
			default:
				x = (KDisplay.contentWidth - w) / 2;
		}
		style.fill(g, x, popupY, w, popupMessage.getHeight() + KDisplay.border);
		style.frame(g, x, popupY, w, popupMessage.getHeight() + KDisplay.border);
		KDisplay.applyStyle(style, g);
		popupMessage.paint(g, x + KDisplay.border, popupY, Graphics.TOP | align);
		
	}

	public void tick(long time, boolean keyPressed)
	{
		// Leaving needs both an expired time and a key press; otherwise the box keeps sliding in
		// or stays put.
		if (time > popupTime && keyPressed)
		{
			if (popupY > -popupMessage.getHeight())
			{
				popupY -= 10;
				KDisplay.requestRepaint();
			}
			else
			{
				// Dropping the message makes isValid false, which marks the popup as finished.
				popupMessage = null;
				KDisplay.requestRepaint();
			}
		}
		else
		{
			if (popupY < 0)
			{
				popupY = Math.min(0, popupY + 10);
				KDisplay.requestRepaint();
			}
		}
	}
}
