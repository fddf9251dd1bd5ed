/*
 * Contract for a form screen that receives LCDUI command events and holds KItems, with a title,
 * icon, background, per-type styles and a focused item.
 */
package kui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public interface KForm extends CommandListener {
	
	Command DISMISS_COMMAND= new Command("Ok", Command.OK, 0);
	
	Command SELECT_COMMAND= new Command("Select", Command.ITEM, 0);

	
	void setStyle(int type, KStyle style);
	
	void setTitleIcon(KImage icon);
	
	/**
	 * Set and overwrites the title
	 */
	void setTitle(String s);
	
	void setCommandListener(KCommandListener listener);
	
	void addCommand(Command cmd);
	
	/**
	 * Redeclares the CommandListener callback so implementations receive LCDUI events directly.
	 */
	void commandAction(final Command c, final Displayable disp);
	
	
	void append(KItem item);
	
	KItem getFocussedItem();
	
	
	/**
	 *
	 * @param back the new background image
	 */
	void setBackgroundImage(KImage back);
	
	boolean isPopupAllowed(int mode);
	
	boolean isPageAllowed(int mode);
	
	public void invalidate();
	
}
