/*
 * Shows a KItem's string options with a selection array: type 1 keeps one option selected, type 2
 * any number, and type 4 keeps one shown on a single line. focusIndex marks the option under the
 * cursor for types 1 and 2; traverse and pointer releases move it. keyPressed turns FIRE into
 * setSelectedIndex, which invalidates the form so the marks repaint.
 */
package kui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Options to choose from: type 1 exclusive and 2 multiple list every option with a mark, the
 * focus moving through them with up and down and FIRE choosing; type 4 shows the selected option
 * of a popup, which left, right and FIRE change.
 */
public class KChoiceGroup extends KItem {

	public final String[] options;
	public final int type;
	public final boolean[] selected;

	private int focusIndex;

	public KChoiceGroup(Object label, int type, String[] options) {
		super(label, 0);
		this.type= type;
		this.options= options;
		this.selected= new boolean[options.length];
		// Exclusive and popup groups start with the first option selected; a multiple group starts
		// empty.
		if (type != 2 && options.length > 0) {
			selected[0]= true;
		}
	}

	public int getSelectedIndex() {
		for (int i= 0; i < selected.length; i++) {
			if (selected[i]) {
				return i;
			}
		}
		return -1;
	}

	public void setSelectedIndex(int index, boolean select) {
		if (type == 2) {
			selected[index]= select;
		} else if (select) {
			for (int i= 0; i < selected.length; i++) {
				selected[i]= i == index;
			}
		}
		invalidate();
	}

	private int lineHeight() {
		// One row per option: the height of the focused style's font plus 2 pixels.
		return getContentStyle(1).getFontIndex().getHeight()+2;
	}

	public int getPrefContentHeight(int width) {
		return type == 4 ? lineHeight() : options.length*lineHeight();
	}

	public void paint(Graphics g, int w, int h) {
		int lh= lineHeight();
		if (type == 4) {
			KStyle style= getContentStyle(getState());
			g.setFont(style.getFontIndex());
			g.setColor(style.color);
			int i= getSelectedIndex();
			g.drawString("< "+(i == -1 ? "" : options[i])+" >", 0, 1, Graphics.TOP|Graphics.LEFT);
			return;
		}
		for (int i= 0; i < options.length; i++) {
			// The option row is highlighted only while the group itself is focused.
			boolean focus= getState() != 0 && i == focusIndex;
			KStyle style= getContentStyle(focus ? 1 : 0);
			style.fill(g, 0, i*lh, w, lh);
			Font font= style.getFontIndex();
			int box= font.getHeight()-4;
			g.setColor(style.color);
			if (type == 2) {
				g.drawRect(1, i*lh+3, box, box);
				if (selected[i]) {
					g.fillRect(3, i*lh+5, box-3, box-3);
				}
			} else {
				g.drawArc(1, i*lh+3, box, box, 0, 360);
				if (selected[i]) {
					g.fillArc(3, i*lh+5, box-3, box-3, 0, 360);
				}
			}
			g.setFont(font);
			g.drawString(options[i], box+6, i*lh+1, Graphics.TOP|Graphics.LEFT);
		}
	}

	public void keyPressed(int keyCode) {
		int n= options.length;
		if (type == 4 && n > 0 && (keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT || keyCode == 8)) {
			// Wraps around: with 3 options, LEFT from 0 adds 2 and gives 2, and RIGHT or FIRE from
			// 2 gives 0.
			setSelectedIndex((getSelectedIndex()+(keyCode == Canvas.LEFT ? n-1 : 1))%n, true);
		} else if (type != 4 && keyCode == 8) {
			// FIRE toggles the focused option in a multiple group and always selects it in an
			// exclusive one.
			setSelectedIndex(focusIndex, type != 2 || !selected[focusIndex]);
		}
	}

	public void pointerReleased(int x, int y) {
		if (type != 4) {
			// The row under the pointer is the y within the content divided by the row height.
			focusIndex= lanbenex.Tools.clipRange((y-contentY)/lineHeight(), 0, options.length-1);
		}
		super.pointerReleased(x, y);
	}

	/**
	 * An exclusive or multiple group keeps the focus while it moves between its options.
	 */
	public boolean traverse(int dir, int visW, int visH, int[] visRect) {
		if (getState() == 0) {
			// Entering the group focuses its last option when moving up and its first otherwise.
			focusIndex= dir == Canvas.UP ? options.length-1 : 0;
			return true;
		}
		if (type != 4 && dir == Canvas.UP && focusIndex > 0) {
			focusIndex--;
		} else if (type != 4 && dir == Canvas.DOWN && focusIndex < options.length-1) {
			focusIndex++;
		} else {
			// At the first or last option, or for a popup, UP and DOWN return false so the form
			// moves on; 0 keeps the focus.
			return dir == 0;
		}
		invalidate();
		return true;
	}

}
