/*
 * Supplies system fonts indexed by size and style bits, raising sizes that are too short for
 * KDisplay.canvasHeight, and measures per-font offsets that centre a capital letter vertically.
 * getFont fills both caches for all three sizes of a style at once. Until canvasHeight is nonzero
 * nothing is cached and offsets read zero.
 */
package kui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KFont {
	
	/**
	 * Will be lazy initialized as soon as canvasHeight is set
	 */
	private final Font[] fonts= new Font[32];
	
	/**
	 * Same index as fonts; holds what calcFontTopOffset measured for that font.
	 */
	private final int[] fontTopOffset= new int[32];
	
	public final int getFontTopOffset(final int s) {
		// Fills the cache so the offset below is set; it stays 0 while canvasHeight is 0.
		getFont(s&0x1f);
		return fontTopOffset[s&0x1f];
	}
	
	public final Font getFont(final int s) {
		final int index= s&0x1f;
		// The low three bits go in as the style argument (bold, italic, underlined); bits 0x18
		// hold the MIDP size constant.
		final int face= index&0x7;
		final int size= index&0x18;
		if (KDisplay.canvasHeight == 0) {
			return Font.getFont(Font.FACE_SYSTEM, face, size);
		}
		Font f= fonts[index];
		if (f == null) {
			Font ftSmall= Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_SMALL);
			Font ftMedium= Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_MEDIUM);
			Font ftLarge= Font.getFont(Font.FACE_SYSTEM, face, Font.SIZE_LARGE);
			// Three compare-and-swaps sort the fonts by height, smallest first.
			if (ftSmall.getHeight() > ftMedium.getHeight()) {
				Font tmp= ftMedium;
				ftMedium= ftSmall;
				ftSmall= tmp;
			}
			if (ftSmall.getHeight() > ftLarge.getHeight()) {
				Font tmp= ftLarge;
				ftLarge= ftSmall;
				ftSmall= tmp;
			}
			if (ftMedium.getHeight() > ftLarge.getHeight()) {
				Font tmp= ftLarge;
				ftLarge= ftMedium;
				ftMedium= tmp;
			}
			
			// Example: canvasHeight 320 gives minimums 16 and 21, so heights 12, 15 and 18 all
			// become the 18-pixel font.
			if (ftSmall.getHeight() < KDisplay.canvasHeight/20) {
				ftSmall= (ftMedium.getHeight() >= KDisplay.canvasHeight/20) ? ftMedium : ftLarge;
			}
			if (ftMedium.getHeight() < KDisplay.canvasHeight/15) {
				ftMedium= ftLarge;
			}
			fonts[Font.SIZE_SMALL|face]= ftSmall;
			fonts[Font.SIZE_MEDIUM|face]= ftMedium;
			fonts[Font.SIZE_LARGE|face]= ftLarge;
			fontTopOffset[Font.SIZE_SMALL|face]= calcFontTopOffset(ftSmall);
			fontTopOffset[Font.SIZE_MEDIUM|face]= calcFontTopOffset(ftMedium);
			fontTopOffset[Font.SIZE_LARGE|face]= calcFontTopOffset(ftLarge);
			f= fonts[index];
		}
		return f;
	}
	
	/**
	 * Draws a black H on white, finds its first and last rows that are not near-white, and returns
	 * half of the gap below minus the gap above; h 20, top 2, bottom 12 gives (20-14-1)/2 = 2.
	 */
	private int calcFontTopOffset(final Font ft) {
		final int w= ft.charWidth('H');
		final int h= ft.getHeight();
		final Image img= Image.createImage(w, h);
		final Graphics g= img.getGraphics();
		g.setColor(0xffffff);
		g.fillRect(0, 0, w, h);
		g.setFont(ft);
		g.setColor(0x000000);
		g.drawChar('H', 0, 0, Graphics.TOP|Graphics.LEFT);
		final int[] line= new int[w];
		int y= 0;
		topSearch : for (; y < h; y++) {
			img.getRGB(line, 0, w, 0, y, w, 1);
			for (int x= 0; x < w; x++) {
				if ((line[x]&0xf0f0f0) == 0xf0f0f0)
					continue ;
				break topSearch;
			}
		}
		int top= y;
		bottomSearch : for (y= h-1; y > top; y--) {
			img.getRGB(line, 0, w, 0, y, w, 1);
			for (int x= 0; x < w; x++) {
				if ((line[x]&0xf0f0f0) == 0xf0f0f0)
					continue ;
				break bottomSearch;
			}
		}
		final int bottom= y;
		return ((h-(bottom+top)-1)/2);
	}
	
	
	/**
	 * Comma-separated heights of the plain small, medium and large system fonts.
	 */
	public static String getFontString() {
		return ""+
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + ","+
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + ","+
				Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight();
	}
	
}
