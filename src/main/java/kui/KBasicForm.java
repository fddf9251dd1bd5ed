/*
 * Stacks KItems vertically in a KForm, lays them out lazily and routes keys and pointer events to
 * them. Changes call invalidate, which marks the layout stale and asks KDisplay for a repaint. The
 * next paint or getFocussedItem runs layout, which positions the items, picks a first focus and
 * scrolls the focused item into view. focusIndex and scrollY are the shared state: traverse moves
 * the focus between items or scrolls by half a screen. Pointer events map canvas y back to an item
 * through getY0, offsetY and the item's top.
 */
package kui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of items stacked from the top, scrolled and focused with up and down. KDisplay paints
 * its title and soft keys; paint draws the content area, translated to its top.
 */
public class KBasicForm implements KForm {

	/**
	 * Content shorter than the screen is centred vertically.
	 */
	public boolean bCenterVertical= true;

	private String title;
	private KImage titleIcon;
	private KImage backgroundImage;
	/**
	 * Per-form overrides; a null slot falls back to KStyle's global style of that type.
	 */
	private final KStyle[] styles= new KStyle[KStyle.STYLE_COUNT];
	private final Vector items= new Vector();
	/**
	 * Package-visible so KDisplay can pick the soft-key commands; the first of each kind added is
	 * the one shown.
	 */
	final Vector commands= new Vector();
	private KCommandListener listener;
	private boolean popupAllowed= true;
	private boolean valid;
	/**
	 * Negative values make getFocussedItem return null; layout picks a new focus only for -1.
	 */
	private int focusIndex= -1;
	/**
	 * Pixels of content scrolled off the top, kept by scrollTo between 0 and contentHeight minus
	 * the visible height.
	 */
	private int scrollY;
	private int contentHeight;

	public KBasicForm(String title) {
		this.title= title;
	}

	public void setPopupAllowed(boolean allowed) {
		popupAllowed= allowed;
	}

	public boolean isPopupAllowed(int mode) {
		return popupAllowed;
	}

	public boolean isPageAllowed(int mode) {
		return true;
	}

	public void append(KItem item) {
		item.ownerForm= this;
		items.addElement(item);
		invalidate();
	}

	public int size() {
		return items.size();
	}

	KItem item(int i) {
		return (KItem) items.elementAt(i);
	}

	public void setFocusIndexForced(int index) {
		focusIndex= index;
		invalidate();
	}

	/**
	 * Lays the form out first if needed, since the first focus is chosen there.
	 */
	public synchronized KItem getFocussedItem() {
		if (!valid) {
			layout();
		}
		return focusIndex < 0 || focusIndex >= items.size() ? null : item(focusIndex);
	}

	public void addCommand(Command cmd) {
		commands.addElement(cmd);
		repaint();
	}

	public void removeCommand(Command cmd) {
		commands.removeElement(cmd);
		repaint();
	}

	public void setCommandListener(KCommandListener listener) {
		this.listener= listener;
	}

	/**
	 * From KDisplay for a soft key, or from the editor of the focused text field, which then
	 * returns to this form.
	 */
	public void commandAction(Command c, Displayable d) {
		KItem focussed= getFocussedItem();
		// When the focused text field's endEdit reports the edit finished, the form comes back on
		// screen instead of publishing the command.
		if (focussed instanceof KTextField && ((KTextField) focussed).endEdit(d, c == DISMISS_COMMAND)) {
			getKDisplay().setCurrent(this);
		} else {
			publishCommandEvent(c, focussed);
		}
	}

	public void publishCommandEvent(Command c, Object source) {
		if (listener != null) {
			listener.onCommandAction(c, source);
		}
	}

	public void setTitle(String s) {
		title= s;
		repaint();
	}

	public String getTitle() {
		return title;
	}

	public void setTitleIcon(KImage icon) {
		titleIcon= icon;
		repaint();
	}

	public KImage getTitleIcon() {
		return titleIcon;
	}

	public void setBackgroundImage(KImage back) {
		backgroundImage= back;
		repaint();
	}

	public void setStyle(int type, KStyle style) {
		styles[type]= style;
		invalidate();
	}

	public KStyle getStyle(int type) {
		return styles[type] != null ? styles[type] : KStyle.getStyle(type);
	}

	public void invalidate() {
		valid= false;
		repaint();
	}

	public void repaint() {
		KDisplay.requestRepaint();
	}

	public KDisplay getKDisplay() {
		return KDisplay.self;
	}

	/**
	 * Called about ten times a second while the form is shown.
	 */
	protected void tick() {
	}

	/**
	 * Called by KDisplay with 2 when another screen replaces this form.
	 */
	public void displayStateChange(int stateChange, Object next) {
	}

	public int getY0() {
		return title != null || titleIcon != null ? KDisplay.commandHeight : 0;
	}

	public int getContentAreaWidth() {
		return KDisplay.contentWidth;
	}

	public int getContentAreaHeight() {
		// Canvas height minus the title bar and the soft-key bar.
		return KDisplay.canvasHeight-getY0()-KDisplay.commandHeight;
	}

	private synchronized void layout() {
		// Set first so that getFocussedItem, called from scrollTo, and the nested layout below do
		// not lay out again without end.
		valid= true;
		int y= 0;
		for (int i= 0; i < items.size(); i++) {
			KItem it= item(i);
			it.doLayout();
			it.top= y;
			y+= it.height;
		}
		contentHeight= y;
		// -1: no focus chosen yet, -2: the focus was scrolled away.
		if (focusIndex == -1) {
			// Only items starting within the first screen are offered the first focus. Layout runs
			// again because the new focus state changes the label style used for sizing.
			for (int i= 0; i < items.size() && item(i).top < getContentAreaHeight(); i++) {
				if (item(i).traverse(0, KDisplay.contentWidth, getContentAreaHeight(), null)) {
					focusIndex= i;
					layout();
					break;
				}
			}
		}
		scrollTo(getFocussedItem());
	}

	private void scrollTo(KItem it) {
		int h= getContentAreaHeight();
		if (it != null) {
			// Bottom is checked before top, so an item taller than the screen shows its top.
			if (it.top+it.height > scrollY+h) {
				scrollY= it.top+it.height-h;
			}
			if (it.top < scrollY) {
				scrollY= it.top;
			}
		}
		// Content shorter than the screen stays at 0: contentHeight 150 and h 200 give max(0,
		// min(s, -50)) = 0.
		scrollY= Math.max(0, Math.min(scrollY, contentHeight-h));
	}

	private int offsetY() {
		int h= getContentAreaHeight();
		// Content 150 high in a 200-pixel area starts 25 down; subtracting scrollY moves it up as
		// it scrolls.
		return (bCenterVertical && contentHeight < h ? (h-contentHeight)/2 : 0)-scrollY;
	}

	public void paint(Graphics g) {
		int w= getContentAreaWidth();
		int h= getContentAreaHeight();
		if (!valid) {
			layout();
		}
		getStyle(0).fill(g, 0, 0, w, h);
		if (backgroundImage != null) {
			g.drawImage(backgroundImage.getImage(), w/2, h/2, Graphics.HCENTER|Graphics.VCENTER);
		}
		// Saved so each item's clipRect can be undone afterwards.
		int cx= g.getClipX(), cy= g.getClipY(), cw= g.getClipWidth(), ch= g.getClipHeight();
		int y0= offsetY();
		for (int i= 0; i < items.size(); i++) {
			KItem it= item(i);
			int y= y0+it.top;
			if (y+it.height <= 0 || y >= h) {
				continue;
			}
			int state= it.getState();
			g.translate(0, y);
			KRectangle r= it.rectBackgroundFill;
			it.getLabelStyle(state).fill(g, r.x, r.y, r.w, r.h);
			r= it.rectContentFill;
			it.getContentStyle(state).fill(g, r.x, r.y, r.w, r.h);
			it.getContentStyle(state).frame(g, r.x, r.y, r.w, r.h);
			if (it.formattedLabel != null) {
				it.formattedLabel.paint(g, it.rectLabel.x, it.rectLabel.y, Graphics.TOP|Graphics.LEFT);
			}
			g.translate(it.contentX, it.contentY);
			g.clipRect(0, 0, it.contentW, it.contentH);
			it.paint(g, it.contentW, it.contentH);
			// Undoes the content offset and the item's y in one step.
			g.translate(-it.contentX, -it.contentY-y);
			g.setClip(cx, cy, cw, ch);
		}
	}

	/**
	 * Up and down move the focus, or scroll when no item in reach takes it; other keys go to the
	 * focused item. The clear key (-8) tells the listener which item it was pressed on.
	 */
	public void keyPressed(int keyCode) {
		KItem focussed= getFocussedItem();
		if (keyCode == Canvas.UP || keyCode == Canvas.DOWN) {
			traverse(keyCode);
		} else if (keyCode == -8) {
			publishCommandEvent(KCommandListener.NOTIFY_CLEAR, focussed);
		} else if (focussed != null) {
			focussed.keyPressed(keyCode);
		}
		repaint();
	}

	private void traverse(int dir) {
		int h= getContentAreaHeight();
		KItem focussed= getFocussedItem();
		if (focussed != null && focussed.traverse(dir, KDisplay.contentWidth, h, null)) {
			invalidate();
			return;
		}
		int step= dir == Canvas.DOWN ? 1 : -1;
		// With no focus, the search starts at the first or last item in the direction of travel.
		int start= focussed == null ? (step > 0 ? 0 : items.size()-1) : focusIndex+step;
		for (int i= start; i >= 0 && i < items.size(); i+= step) {
			KItem it= item(i);
			// Items already scrolled past in the direction of travel are skipped.
			if (step > 0 ? it.top+it.height <= scrollY : it.top >= scrollY+h) {
				continue;
			}
			// Only items on the screen or within half a screen of it are focused; beyond, it scrolls.
			if (step > 0 ? it.top >= scrollY+h+h/2 : it.top+it.height <= scrollY-h/2) {
				break;
			}
			if (it.traverse(dir, KDisplay.contentWidth, h, null)) {
				focusIndex= i;
				invalidate();
				return;
			}
		}
		// Nothing focusable in reach, so the view scrolls half a screen: h 200 moves it 100 pixels
		// before scrollTo clamps it.
		scrollY+= step*h/2;
		scrollTo(null);
		// A focused item left wholly off screen loses the focus as -2, so the next traversal
		// starts from the ends.
		if (focussed != null && (focussed.top+focussed.height <= scrollY || focussed.top >= scrollY+h)) {
			focusIndex= -2;
		}
		invalidate();
	}

	private KItem itemAt(int y) {
		// Canvas y becomes content y by removing the title bar and the centring and scroll offset.
		int cy= y-getY0()-offsetY();
		for (int i= 0; i < items.size(); i++) {
			if (cy >= item(i).top && cy < item(i).top+item(i).height) {
				return item(i);
			}
		}
		return null;
	}

	/**
	 * x and y are canvas coordinates; the item under them takes the focus and the press.
	 */
	public void pointerPressed(int x, int y) {
		KItem it= itemAt(y);
		// Only an item that accepts the focus takes the press, and it gets y relative to its own
		// top.
		if (it != null && it.traverse(0, KDisplay.contentWidth, getContentAreaHeight(), null)) {
			focusIndex= items.indexOf(it);
			it.pointerPressed(x, y-getY0()-offsetY()-it.top);
		}
	}

	public void pointerReleased(int x, int y) {
		KItem it= itemAt(y);
		// A release goes only to the focused item, so dragging onto another item does nothing.
		if (it != null && it == getFocussedItem()) {
			it.pointerReleased(x, y-getY0()-offsetY()-it.top);
		}
		repaint();
	}

}
