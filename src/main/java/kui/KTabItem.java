/*
 * Draws a horizontal tab bar from one strip image whose top half holds the normal tab artwork and
 * whose bottom half holds the highlighted artwork, with each tab taking an equal share of the
 * width. In fixed mode the strip is centred and the focused tab is drawn highlighted. Otherwise
 * the strip scrolls so the focused tab sits at the left, is drawn twice so it wraps around, and
 * tabDelta animates each move back to zero across repeated paints. Keys and taps move focusIndex;
 * confirming copies it to selectedIndex and publishes SELECT_COMMAND to the owner form. doLayout
 * takes the image from the base class, so it must run before painting or input handling.
 */
package kui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import joca.Joca;

public class KTabItem extends KItem
{
	private KImage tabImage;

	/**
	 * Only the size is used here; it sets the number of equal-width slots in the strip.
	 */
	public Vector tabs;
	/**
	 * Indexed like focusIndex or selectedIndex in toString; a null entry falls back to the default
	 * label.
	 */
	public Vector labels;
	public int focusIndex;
	/**
	 * The tab drawn with bottom-half artwork in scrolling mode; focus snaps back to it whenever
	 * the item leaves state 1.
	 */
	public int highlightedIndex;
	public int selectedIndex;

	private Object defaultLabel;
	/**
	 * Pixel offset added to the strip position; key moves set it to one slot width and paint
	 * decays it toward zero.
	 */
	private int tabDelta;
	private long lastEvent;
	public final boolean fixed;

	public KTabItem(boolean fixed)
	{
		super(null, 7);
		this.fixed = fixed;
	}

	public void setLabel(Object label)
	{
		defaultLabel = label;
		// Passing this as the label lets the base class take its text from toString, which can
		// show the focused tab's label.
		super.setLabel(label == null ? null : this);
	}

	public int getPrefContentHeight(int width)
	{
		return tabImage == null ? 0 : tabImage.getHeight() / 2 + 2;
	}

	public void paint(Graphics g, int contentW, int contentH)
	{
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(0, 0, KDisplay.contentWidth, tabImage.getHeight() / 2);
		// Slot width, for example 240 pixels over 4 tabs gives 60.
		int tw = tabImage.getWidth() / tabs.size();
		int x;
		int state = getState();
		if (fixed)
		{
			x = (contentW - tabImage.getWidth()) / 2;
			g.drawImage(tabImage.getImage(), x, 0,
					Graphics.LEFT | Graphics.TOP);
			if (state == 1)
			{
				// Clipping to the focused slot and drawing the image shifted up by half its height
				// shows only that slot's highlighted artwork.
				g.setClip(focusIndex * tw + x, 0, tw, tabImage.getHeight() / 2);
				g.drawImage(tabImage.getImage(), x, -tabImage.getHeight() / 2,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		else
		{
			if (state != 1)
			{
				focusIndex = highlightedIndex;
				tabDelta = 0;
			}
			long time = System.currentTimeMillis() - lastEvent;
			lastEvent = System.currentTimeMillis();
			if (tabDelta > 0)
			{
				// Decay runs at one slot width per 88 ms plus one pixel per paint: with tw 60 and
				// 44 ms elapsed, tabDelta drops by 31.
				tabDelta -= (time * (tabImage.getWidth() / tabs.size())
						/ 88L + 1);
				if (tabDelta < 0) tabDelta = 0;
			}
			else if (tabDelta < 0)
			{
				tabDelta += (time * (tabImage.getWidth() / tabs.size())
						/ 88L + 1);
				if (tabDelta > 0) tabDelta = 0;
			}
			// When loadingProgress is -1 the strip follows focusIndex, otherwise selectedIndex.
			int shifIdx = Joca.getKDisplay().loadingProgress == -1 ?
					-focusIndex : -selectedIndex;
			x = shifIdx * tw + tabDelta;
			// Shifting left by whole strip widths keeps x at or below 0: with width 240, tw 60,
			// focus 0 and tabDelta 60, x goes from 60 to -180, and the second copy at 60 fills the
			// gap.
			while (x > 0)
				x -= tabImage.getWidth();
			g.drawImage(tabImage.getImage(), x, 0, Graphics.LEFT | Graphics.TOP);
			g.drawImage(tabImage.getImage(), x + tabImage.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
			// The highlighted tab is overdrawn in both copies, since either copy may hold the
			// visible one.
			g.setClip(x + highlightedIndex * tw, 0, tw, tabImage.getHeight() / 2);
			g.drawImage(tabImage.getImage(), x, -tabImage.getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);
			g.setClip(x + highlightedIndex * tw + tabImage.getWidth(), 0, tw,
					tabImage.getHeight() / 2);
			g.drawImage(tabImage.getImage(), x + tabImage.getWidth(),
					-tabImage.getHeight() / 2,
					Graphics.LEFT | Graphics.TOP);

			// In state 1 a two-pixel ring, one ninth of the strip height larger than a tab on each
			// side, circles the leftmost slot where the focused tab rests.
			if (state == 1)
			{
				int size = tabImage.getHeight() / 2;
				int xx = (tw - size) / 2;
				int dx = size / 9;
				g.setClip(0, 0, KDisplay.contentWidth, size);
				g.setColor(0xd1add1);
				g.drawArc(xx - dx, -dx, size + dx * 2 - 1, size + dx * 2 - 1, 0, 360);
				g.drawArc(xx - dx - 1, -dx - 1, size + dx * 2 + 2 - 1, size + dx * 2 + 2 - 1, 0, 360);
			}

			// Repaints are requested until the slide finishes, because the animation advances only
			// in paint.
			if (tabDelta != 0)
			{
				KDisplay.requestRepaint();
			}
		}
		g.setClip(cx, cy, cw, ch);
	}

	protected void doLayout()
	{
		// Moving the image out of the base field makes the base layout ignore it; tabImage is set
		// only here.
		if (image != null)
		{
			tabImage = image;
			image = null;
		}
		int border = KDisplay.border;
		height = doLayout(border, border / 2, KDisplay.contentWidth + border * 2,
				false);
		if (formattedLabel != null)
		{
			height += border;
		}

		contentX = 0;
		contentY = 0;
		contentW = KDisplay.contentWidth;
		contentH = getPrefContentHeight(KDisplay.contentWidth);

		rectContentFill.x = contentX;
		rectContentFill.y = contentY;
		rectContentFill.w = contentW;
		rectContentFill.h = contentH;

		// The label is pushed below the tab strip.
		rectLabel.y += contentH;

		rectBackgroundFill.x = 0;
		rectBackgroundFill.y = contentH;
		rectBackgroundFill.w = KDisplay.contentWidth;
		// The background strip below the tabs holds the label plus one border, and has zero height
		// when there is no label.
		rectBackgroundFill.h = formattedLabel == null
				? 0
				: formattedLabel.getHeight() + border;
	}

	public void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
		case Canvas.LEFT:
			if (--focusIndex < 0) focusIndex = tabs.size() - 1;
			// Focus moves one slot while tabDelta cancels the resulting jump, so the strip starts
			// where it was and slides in paint.
			tabDelta -= tabImage.getWidth() / tabs.size();
			lastEvent = System.currentTimeMillis();
			KDisplay.requestRepaint();
			break;
		case Canvas.RIGHT:
			if (++focusIndex >= tabs.size()) focusIndex = 0;
			tabDelta += tabImage.getWidth() / tabs.size();
			lastEvent = System.currentTimeMillis();
			KDisplay.requestRepaint();
			break;
		case Canvas.FIRE:
		case '\n':
		case 13:
		case ' ':
			// Selection is updated before publishing so the command handler sees the new
			// selectedIndex.
			prepaireTabSwitch();
			ownerForm.publishCommandEvent(KForm.SELECT_COMMAND, this);
			break;
		}
	}
	
	public void prepaireTabSwitch() {
		selectedIndex = focusIndex;
		if (!fixed) focusIndex = highlightedIndex;
	}

	public void pointerReleased(int px, int py)
	{
		if (px >= 0 && px <= rectBackgroundFill.w && py >= 0
				&& py <= tabImage.getHeight())
		{
			// Slot 0 is where the focused tab is drawn, so tapping it confirms; tapping slot n
			// advances focus by n with wraparound, for example 4 tabs, focus 3 and n 2 give 1.
			int n = px / (tabImage.getWidth() / tabs.size());
			if (n == 0)
			{
				keyPressed(Canvas.FIRE);
			}
			else
			{
				focusIndex += n;
				focusIndex %= tabs.size();
				tabDelta += (tabImage.getWidth() / tabs.size()) * n;
				lastEvent = System.currentTimeMillis();
				KDisplay.requestRepaint();
			}
		}
	}

	public void pointerDragged(int px, int py)
	{
	}

	public void pointerPressed(int px, int py)
	{
	}

	public String toString()
	{
		// In state 1 the text is the label of the tab the strip currently shows, chosen by the
		// same loadingProgress rule as in paint.
		if (getState() == 1 && labels != null)
		{
			Object lbl = labels.elementAt(Joca.getKDisplay().loadingProgress == -1 ?
					focusIndex : selectedIndex);
			if (lbl != null)
			{
				return lbl.toString();
			}
		}
		return defaultLabel == null ? super.toString() : defaultLabel.toString();
	}

	public boolean traverse(int visibility, int visRectX, int visRectY, int[] inOut)
	{
		// Returns true unless the item is in state 1 and visibility is nonzero; inOut is left
		// unchanged.
		return visibility == 0 || getState() != 1;
	}
}
