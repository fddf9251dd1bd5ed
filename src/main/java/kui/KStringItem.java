/*
 * Shows the item's text wrapped below what KItem draws, in mode 9 with a centred horizontal rule
 * in between. paint draws the WordWrap built by the last getPrefContentHeight, so layout must run
 * before paint.
 */
package kui;

import javax.microedition.lcdui.Graphics;

/**
 * Text under the item's image. The text may be any object, such as an Expression, and is shown
 * by its toString at each layout. In mode 9 the item is a rule of relativeWidth percent.
 */
public class KStringItem extends KItem {

	private final Object text;
	private WordWrap formattedText;

	public KStringItem(Object label, Object text, int mode) {
		super(label, mode);
		this.text= text;
	}

	public String getText() {
		return text == null ? null : text.toString();
	}

	public int getPrefContentHeight(int width) {
		// Rebuilt from the current toString at every layout, so changes in the text object show at
		// the next layout.
		formattedText= new WordWrap(getContentStyle(getState()), getText(), width);
		int h= super.getPrefContentHeight(width)+formattedText.getHeight();
		return appearanceMode == 9 ? h+KDisplay.border : h;
	}

	public void paint(Graphics g, int w, int h) {
		super.paint(g, w, h);
		int y= super.getPrefContentHeight(w);
		if (appearanceMode == 9) {
			// Rule width in pixels, centred: w 200 and relativeWidth 50 draw from x 50 to 150.
			int lw= w*relativeWidth/100;
			g.setColor(getContentStyle(0).color);
			g.drawLine((w-lw)/2, y+KDisplay.border/2, (w+lw)/2, y+KDisplay.border/2);
			y+= KDisplay.border;
		}
		formattedText.paint(g, 0, y, Graphics.TOP|(align == 0 ? Graphics.LEFT : align));
	}

}
