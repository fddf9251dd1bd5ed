/*
 * Lets KBasicForm deliver soft-key commands, default commands of items and the NOTIFY
 * notifications, along with the item or object they came from.
 */
package kui;

import javax.microedition.lcdui.Command;

public interface KCommandListener {

	/**
	 * Notifications sent as commands: a page shown, shown again by going back, a handler that has
	 * finished, and the clear key on an item.
	 */
	Command NOTIFY_SHOW= new Command("show", Command.SCREEN, 0);

	Command NOTIFY_BACK= new Command("back", Command.BACK, 0);

	Command NOTIFY_OK= new Command("ok", Command.OK, 0);

	Command NOTIFY_CLEAR= new Command("clear", Command.ITEM, 0);

	/**
	 * source can be null, as when no item has the focus.
	 */
	void onCommandAction(Command command, Object source);

}
