/*
 * Base element of a form: it lays out a word-wrapped label and a content box, picks styles by
 * focus state and can draw one frame of an image sheet. KBasicForm calls doLayout to fill the
 * rectangles and height, and sets top. It then fills and labels the item and calls paint
 * translated into the content box. Focus and press state come from the owning form through
 * getState, so changes call invalidate on that form. keyPressed, the pointer events and traverse
 * are hooks for subclasses, with FIRE publishing the default command.
 */
package kui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One element of a form: an optional label (any object, shown by its toString) and a content
 * area below or beside it. appearanceMode picks the default styles: 0 text, 3 button, 4 list
 * item, 7 tab, 9 rule.
 */
public class KItem {

	/**
	 * Graphics.LEFT, HCENTER or RIGHT for the content; 0 is left.
	 */
	public int align;
	/**
	 * Width of a rule in percent of the content width.
	 */
	public int relativeWidth;
	public int height;
	protected KImage image;
	protected WordWrap formattedLabel;
	protected int contentX, contentY, contentW, contentH;
	protected final KRectangle rectLabel= new KRectangle();
	protected final KRectangle rectContentFill= new KRectangle();
	protected final KRectangle rectBackgroundFill= new KRectangle();
	protected KBasicForm ownerForm;
	protected final int appearanceMode;

	private Object label;
	private Command defaultCommand;
	private int layout;
	private final KStyle[] labelStyles= new KStyle[2];
	private final KStyle[] contentStyles= new KStyle[2];
	private int imageCols= 1, imageRows= 1;
	/**
	 * Sheet frame for each getState value: 0 plain, 1 focused, 2 pressed.
	 */
	private final int[] imageFrames= new int[3];
	/**
	 * Set between pointer press and release; it makes a focused item report state 2.
	 */
	boolean pressed;
	/**
	 * Top of the item in its form's content, set by the form's layout.
	 */
	int top;

	public KItem(Object label, int appearanceMode) {
		this.label= label;
		this.appearanceMode= appearanceMode;
	}

	public void setLabel(Object label) {
		this.label= label;
		invalidate();
	}

	public String getLabel() {
		return label == null ? null : label.toString();
	}

	public String toString() {
		return label == null ? "" : label.toString();
	}

	public void setImage(KImage image) {
		this.image= image;
		invalidate();
	}

	/**
	 * The image is a sheet of cols x rows frames; the state picks the frame shown: plain,
	 * focused or pressed.
	 */
	public void setImage(KImage image, int cols, int rows, int plainIdx, int focusedIdx, int pressedIdx) {
		imageCols= cols;
		imageRows= rows;
		imageFrames[0]= plainIdx;
		imageFrames[1]= focusedIdx;
		imageFrames[2]= pressedIdx;
		setImage(image);
	}

	public KImage getImage() {
		return image;
	}

	public void setLayout(int layout) {
		this.layout= layout;
		invalidate();
	}

	public void setDefaultCommand(Command cmd) {
		defaultCommand= cmd;
	}

	public KStyle getLabelStyle(int state) {
		KStyle s= labelStyles[state > 0 ? 1 : 0];
		// Form style 5 for plain labels and 6 when focused or pressed.
		return s != null ? s : formStyle(5+(state > 0 ? 1 : 0));
	}

	public void setLabelStyle(int state, KStyle style) {
		labelStyles[state]= style;
		invalidate();
	}

	public KStyle getContentStyle(int state) {
		KStyle s= contentStyles[state > 0 ? 1 : 0];
		if (s != null) {
			return s;
		}
		// Default pairs: button 7 and 8, list item 9 and 10, others 1 and 2, the second for
		// focused or pressed. A rule uses 12 in every state.
		int n= appearanceMode == 3 ? 7 : (appearanceMode == 4 ? 9 : (appearanceMode == 9 ? 12 : 1));
		return formStyle(n+(state > 0 && appearanceMode != 9 ? 1 : 0));
	}

	public void setContentStyle(int state, KStyle style) {
		contentStyles[state]= style;
		invalidate();
	}

	private KStyle formStyle(int n) {
		return ownerForm != null ? ownerForm.getStyle(n) : KStyle.getStyle(n);
	}

	/**
	 * 0 plain, 1 focused, 2 pressed.
	 */
	public int getState() {
		// getFocussedItem may lay out the form first.
		if (ownerForm == null || ownerForm.getFocussedItem() != this) {
			return 0;
		}
		return pressed ? 2 : 1;
	}

	protected void invalidate() {
		if (ownerForm != null) {
			ownerForm.invalidate();
		}
	}

	/**
	 * Height of the image frame; subclasses add their own content.
	 */
	public int getPrefContentHeight(int width) {
		// One frame's height: a 3-row sheet 60 high gives 20.
		return image == null ? 0 : image.getHeight()/imageRows;
	}

	/**
	 * Paints the content (the image frame for the state) at 0,0 in a box of w x h.
	 */
	public void paint(Graphics g, int w, int h) {
		if (image != null) {
			int fw= image.getWidth()/imageCols;
			// The frame sits left, centred or right within w according to align.
			int x= (align&Graphics.HCENTER) != 0 ? (w-fw)/2 : ((align&Graphics.RIGHT) != 0 ? w-fw : 0);
			KDisplay.drawIcon(g, image, x, 0, imageFrames[getState()], imageCols, imageRows);
			if (image instanceof KImageGifImpl) {
				// An image of type KImageGifImpl makes KDisplay paint again at its next tick.
				KDisplay.animated= true;
			}
		}
	}

	protected void doLayout() {
		int border= KDisplay.border;
		// Item.LAYOUT_NEWLINE_AFTER keeps the content below the label.
		height= doLayout(border, border/2, KDisplay.contentWidth-2*border, (layout&0x200) == 0)+border/2;
		rectBackgroundFill.h= height;
	}

	/**
	 * Lays out label and content in the given width from x,y and returns the bottom. The label
	 * goes above the content, or beside it when allowed and no wider than a quarter of the width.
	 */
	protected int doLayout(int x, int y, int width, boolean allowBeside) {
		KStyle labelStyle= getLabelStyle(getState());
		String text= getLabel();
		formattedLabel= text == null ? null : new WordWrap(labelStyle, text, width);
		int labelWidth= text == null ? 0 : labelStyle.getFontIndex().stringWidth(text);
		// A label goes beside only if it fits in a quarter of the width on one line: width 232
		// allows up to 58 pixels.
		boolean beside= allowBeside && text != null && labelWidth <= width/4;
		rectLabel.x= x;
		rectLabel.y= y;
		rectLabel.w= beside ? labelWidth : width;
		rectLabel.h= text == null ? 0 : formattedLabel.getHeight();
		contentX= beside ? x+labelWidth+KDisplay.border : x;
		contentY= beside ? y : y+rectLabel.h;
		// In both cases the content ends at the same right edge, x + width.
		contentW= x+width-contentX;
		contentH= getPrefContentHeight(contentW);
		rectContentFill.x= contentX;
		rectContentFill.y= contentY;
		rectContentFill.w= contentW;
		rectContentFill.h= contentH;
		rectBackgroundFill.x= 0;
		rectBackgroundFill.y= 0;
		rectBackgroundFill.w= KDisplay.contentWidth;
		// Bottom of whichever is lower, the label or the content.
		return Math.max(rectLabel.y+rectLabel.h, contentY+contentH);
	}

	/**
	 * Takes game actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) or a key's character. FIRE runs
	 * the default command.
	 */
	public void keyPressed(int keyCode) {
		if (keyCode == 8 && defaultCommand != null) {
			ownerForm.publishCommandEvent(defaultCommand, this);
		}
	}

	public void pointerPressed(int x, int y) {
		pressed= true;
		invalidate();
	}

	public void pointerReleased(int x, int y) {
		pressed= false;
		// A release acts as FIRE, so tapping an item runs its default command.
		keyPressed(8);
	}

	/**
	 * Called with 0 when the focus is placed, else with UP or DOWN. True: the item takes or keeps
	 * the focus. An item with a default command takes it and passes it on at the next step.
	 */
	public boolean traverse(int dir, int visW, int visH, int[] visRect) {
		// On entry (0), or while not yet focused, it accepts; once focused, UP or DOWN return
		// false so the focus moves on.
		return defaultCommand != null && (dir == 0 || getState() == 0);
	}

}
