/*
 * Breaks text into lines no wider than a width in the style's font and draws them one font height
 * apart. The constructor does all the breaking; getHeight and paint only read the stored lines.
 */
package kui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text broken into lines that fit a width, at blanks and line breaks; a word wider than the
 * width is broken between characters.
 */
public class WordWrap {

	private final KStyle style;
	private final Font font;
	private final int width;
	private final Vector lines= new Vector();

	public WordWrap(KStyle style, String text, int width) {
		this.style= style;
		this.font= style.getFontIndex();
		this.width= width;
		// Null text gives no lines and a height of 0.
		if (text == null) {
			return;
		}
		int start= 0;
		while (start < text.length()) {
			int end= start;
			int lastBlank= -1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end-start+1) <= width) {
				if (text.charAt(end) == ' ') {
					lastBlank= end;
				}
				end++;
			}
			// The first character that would overflow ends the line; inside a word with an earlier
			// blank the line ends at that blank: with room for 4 characters, "ab cd" gives "ab"
			// and "cd".
			if (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != ' ' && lastBlank != -1) {
				end= lastBlank;
			} else if (end == start && text.charAt(end) != '\n') {
				end++;
			}
			lines.addElement(text.substring(start, end));
			// The breaking blank or newline is dropped, so "a\n" gives only "a".
			start= end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end+1 : end;
		}
	}

	public int getHeight() {
		return lines.size()*font.getHeight();
	}

	/**
	 * x is the left edge of the wrapped box; the anchor's LEFT, HCENTER or RIGHT places each line
	 * in the width.
	 */
	public void paint(Graphics g, int x, int y, int anchor) {
		g.setFont(font);
		g.setColor(style.color);
		for (int i= 0; i < lines.size(); i++) {
			String line= (String) lines.elementAt(i);
			int lx= x;
			if ((anchor&Graphics.HCENTER) != 0) {
				lx+= (width-font.stringWidth(line))/2;
			} else if ((anchor&Graphics.RIGHT) != 0) {
				lx+= width-font.stringWidth(line);
			}
			g.drawString(line, lx, y+i*font.getHeight(), Graphics.TOP|Graphics.LEFT);
		}
	}

}
