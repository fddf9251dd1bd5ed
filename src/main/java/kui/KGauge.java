/*
 * Horizontal bar item showing value out of maxValue in the content style's color.
 */
package kui;

import javax.microedition.lcdui.Graphics;

public class KGauge extends KItem {
	
	int value, maxValue;
	
	
	public KGauge(Object label, int value, int maxValue) {
		super(label, 0);
		this.value= value;
		this.maxValue= maxValue;
	}
	
	
	/**
	 * At most 10 pixels, less when the style's font is shorter.
	 */
	public int getPrefContentHeight(int width) {
		return Math.min(10, getContentStyle(getState()).getFontIndex().getHeight());
	}
	
	public void paint(Graphics g, int w, int h) {
		final int gw= w-KDisplay.border-4;
		// For example, w 100 and border 4 give gw 92, so a value of 3 out of 4 fills 69 pixels.
		final int v= gw*value/maxValue;
		
		g.setColor(getContentStyle(getState()).color);
		g.drawRect(KDisplay.border, 1, gw+1, h-4);
		g.fillRect(KDisplay.border+1, 2, v, h-5);
	}
	
}
