/*
 * Text input drawn inside a frame in a form and edited full-screen: key code 8 opens a TextBox, or
 * a Form with a DateField when constraints is exactly 256, with the owning form as command
 * listener. The form then hands the shown Displayable to endEdit, which stores the value, resets
 * the scroll and invalidates the item. For multi-line fields getPrefContentHeight builds the
 * wrapped text that paint draws.
 */
package kui;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import lanbenex.DateFormatException;

/**
 * A text input shown in the form and edited in the phone's own TextBox, or a DateField for a
 * date. constraints: the low bits as TextField's, 256 a date ("yyyy-mm-dd"), 0x4000 several lines.
 */
public class KTextField extends KItem {

	public int constraints;
	public int mode;
	/**
	 * Horizontal scroll of a one-line field, in pixels.
	 */
	public int cursorX;

	private String text;
	private final int maxSize;
	private Displayable editor;
	private DateField dateField;
	private WordWrap formattedText;

	public KTextField(Object label, String value, int maxSize, int constraints) {
		super(label, 0);
		this.text= value == null ? "" : value;
		this.maxSize= maxSize;
		this.constraints= constraints;
	}

	public String getString() {
		return text;
	}

	/**
	 * The date of a date field; a value not in the form yyyy-mm-dd throws DateFormatException.
	 */
	public Date getDate() {
		try {
			Calendar c= Calendar.getInstance();
			// Starting from time 0 clears the fields not set below.
			c.setTime(new Date(0));
			c.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
			// Calendar months start at 0: "2026-03-05" gives year 2026, month 2, day 5.
			c.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7))-1);
			c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
			// Noon leaves twelve hours either way before a time zone shift moves the value to
			// another day.
			c.set(Calendar.HOUR_OF_DAY, 12);
			return c.getTime();
		} catch (RuntimeException e) {
			throw new DateFormatException(text);
		}
	}

	private String shownText() {
		if ((constraints&TextField.PASSWORD) == 0) {
			return text;
		}
		StringBuffer b= new StringBuffer();
		for (int i= 0; i < text.length(); i++) {
			b.append('*');
		}
		return b.toString();
	}

	public int getPrefContentHeight(int width) {
		KStyle style= getContentStyle(getState());
		if ((constraints&0x4000) != 0) {
			// Two pixels of margin on each side inside the frame; the height is at least two
			// lines.
			formattedText= new WordWrap(style, shownText(), width-4);
			return Math.max(formattedText.getHeight(), 2*style.getFontIndex().getHeight())+4;
		}
		return style.getFontIndex().getHeight()+4;
	}

	public void paint(Graphics g, int w, int h) {
		KStyle style= getContentStyle(getState());
		g.setColor(style.color);
		g.drawRect(0, 0, w-1, h-1);
		if ((constraints&0x4000) != 0) {
			formattedText.paint(g, 2, 2, Graphics.TOP|Graphics.LEFT);
		} else {
			g.setFont(style.getFontIndex());
			g.clipRect(1, 1, w-2, h-2);
			// Clipped inside the frame and shifted left by cursorX, which endEdit sets to show the
			// end of a long value.
			g.drawString(shownText(), 2-cursorX, 2, Graphics.TOP|Graphics.LEFT);
		}
	}

	public void keyPressed(int keyCode) {
		if (keyCode == 8) {
			edit();
		}
	}

	public boolean traverse(int dir, int visW, int visH, int[] visRect) {
		return dir == 0 || getState() == 0;
	}

	private void edit() {
		if (constraints == 256) {
			Form form= new Form(getLabel() == null ? "" : getLabel());
			dateField= new DateField(null, DateField.DATE);
			if (text.length() > 0) {
				dateField.setDate(getDate());
			}
			form.append(dateField);
			editor= form;
		} else {
			// The size is raised to the text length, since a TextBox rejects text longer than its
			// maximum; 0x4000 is not a TextField constraint and is stripped.
			editor= new TextBox(getLabel() == null ? "" : getLabel(), text, Math.max(maxSize, text.length()), constraints&~0x4000);
		}
		editor.addCommand(KForm.DISMISS_COMMAND);
		editor.addCommand(joca.Joca.cmdBack);
		editor.setCommandListener(ownerForm);
		KDisplay.self.setCurrent(editor);
	}

	/**
	 * Takes the editor's value when it was confirmed; the caller returns to the form.
	 */
	boolean endEdit(Displayable d, boolean confirmed) {
		// False for any other Displayable, so a caller can try each field in turn.
		if (d != editor) {
			return false;
		}
		if (confirmed) {
			if (dateField != null) {
				text= dateField.getDate() == null ? "" : lanbenex.Tools.toIsoDate(dateField.getDate());
			} else {
				text= ((TextBox) editor).getString();
			}
			Font font= getContentStyle(1).getFontIndex();
			// Measured in content style 1's font: text 150 pixels wide with contentW 100 gives
			// cursorX 54; shorter text gives 0.
			cursorX= Math.max(0, font.stringWidth(shownText())-contentW+4);
		}
		editor= null;
		dateField= null;
		invalidate();
		return true;
	}

}
