/*
 * Runs a single full-screen Canvas that draws the current KForm and routes input to it. setCurrent
 * swaps the screen, and requestRepaint queues repaints on the display thread. A 100 ms timer calls
 * tick, which advances form ticks, the popup, animated images and the wait screen, and checks the
 * stall deadline. doLayout sets the static metrics that forms and items read, so it must run
 * before a form is laid out. paint draws the form content, then the title and soft-key bars, then
 * the wait box and the popup on top.
 */
package kui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import lanbenex.Registry;
import lanbenex.Tools;

/**
 * The one full-screen canvas the program draws on. It shows the current KForm with its title bar
 * and soft-key bar, the popup and the wait screen; a plain lcdui Displayable (a TextBox, Media's
 * Form) is handed to the phone instead. Left soft key: the form's negative command, right: its
 * positive one. A timer drives KBasicForm.tick, KPopup and the stall timeout.
 */
public class KDisplay extends Canvas {

	public static Display midpDisplay;

	/**
	 * microedition.platform in lower case.
	 */
	public static final String PLATFORM;

	/**
	 * Static metrics shared with KBasicForm and KItem; they are zero until doLayout runs.
	 */
	public static int contentWidth;
	public static int canvasHeight;
	/**
	 * Height of the title bar and of the soft-key bar.
	 */
	public static int commandHeight;
	public static int border;

	/**
	 * Set when the wait screen has shown no progress for the stall time; the link then gives up.
	 */
	public static boolean bStallTimeout;

	/**
	 * While set, the screen stays as it is: setCurrent and the wait screen change nothing.
	 */
	public static boolean lockCurrentForm;

	/**
	 * Set once by getDisplay; requestRepaint does nothing while it is null.
	 */
	static KDisplay self;

	/**
	 * Set by a paint that drew an animated image: the next tick paints again.
	 */
	static boolean animated;

	public boolean fakeFullscreen;
	public KImage imgAppLogo;
	/**
	 * Percent shown by the wait screen, -1 when there is none.
	 */
	public int loadingProgress= -1;

	String loadingText;
	private Object current;
	final KPopup popup= new KPopup();
	/**
	 * Set by a key or tap while the popup shows, and passed to the popup's tick.
	 */
	private boolean popupKey;
	private int[] waitColors;
	private int waitPhase;
	/**
	 * Time after which a wait screen without progress updates sets bStallTimeout.
	 */
	private long stallDeadline;

	static {
		String platform= System.getProperty("microedition.platform");
		// Empty rather than null when the property is absent.
		PLATFORM= platform == null ? "" : platform.toLowerCase();
	}

	private KDisplay() {
		setFullScreenMode(true);
		setupWaitscreen();
		// The timer runs tick every 100 ms, starting 100 ms after construction; nothing in this
		// class cancels it.
		new Timer().schedule(new TimerTask() {
			public void run() {
				tick();
			}
		}, 100, 100);
	}

	/**
	 * Creates the only instance on the first call; later calls ignore their midlet.
	 */
	public static KDisplay getDisplay(MIDlet midlet) {
		if (self == null) {
			midpDisplay= Display.getDisplay(midlet);
			self= new KDisplay();
		}
		return self;
	}

	/**
	 * Takes the canvas size; a negative height means the canvas's own.
	 */
	public void doLayout(int height) {
		canvasHeight= height < 0 ? getHeight() : height;
		contentWidth= getWidth();
		// The border scales with the width but is at least 2: a width of 240 gives 4.
		border= Math.max(2, contentWidth/60);
		commandHeight= KStyle.getStyle(4).getFontIndex().getHeight()+border;
		if (current instanceof KForm) {
			((KForm) current).invalidate();
		}
	}

	protected void sizeChanged(int w, int h) {
		doLayout(h);
	}

	private static final Runnable repaintTask= new Runnable() {
		public void run() {
			self.repaint();
		}
	};

	/**
	 * The repaint is asked for on the phone's event thread: MicroEmulator's event queue can throw
	 * a NullPointerException at a repaint from another thread while it paints.
	 */
	public static void requestRepaint() {
		if (self != null) {
			midpDisplay.callSerially(repaintTask);
		}
	}

	public static boolean isPositiveCommand(Command c) {
		int type= c.getCommandType();
		// Every type except the four dismissing ones counts as positive, so OK, SCREEN, ITEM and
		// HELP go to the right soft key.
		return type != Command.BACK && type != Command.CANCEL && type != Command.EXIT && type != Command.STOP;
	}

	public static void applyStyle(KStyle style, Graphics g) {
		g.setColor(style.color);
		g.setFont(style.getFontIndex());
	}

	/**
	 * Draws frame index of a sheet of cols x rows frames, counted row by row.
	 */
	public static void drawIcon(Graphics g, KImage sheet, int x, int y, int index, int cols, int rows) {
		int w= sheet.getWidth()/cols;
		int h= sheet.getHeight()/rows;
		// The column is index mod cols and the row is index / cols: index 5 on a 4 x 2 sheet is
		// column 1, row 1.
		g.drawRegion(sheet.getImage(), index%cols*w, index/cols*h, w, h, 0, x, y, Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Describes the device for the server: platform, configuration, profiles, canvas size, colours.
	 */
	public static String getJ2meString() {
		return System.getProperty("microedition.platform")+";"+System.getProperty("microedition.configuration")
				+";"+System.getProperty("microedition.profiles")+";"+self.getWidth()+"x"+self.getHeight()
				+";"+midpDisplay.numColors();
	}

	/**
	 * The colour table is a comma-separated list of hex colours.
	 */
	public void setupWaitscreen() {
		String[] table= Tools.split(Registry.get("waitscreen.animation.colortable", "204080,6080c0,a0c0f0,ffffff"), ',');
		int[] colors= new int[table.length];
		for (int i= 0; i < table.length; i++) {
			// Each entry is read as hexadecimal RGB; the wait cells cycle through the colours in
			// order.
			colors[i]= Integer.parseInt(table[i].trim(), 16);
		}
		waitColors= colors;
	}

	/**
	 * Shows the wait screen at progress percent, or hides it with -1. A text stays until then.
	 */
	public void setLoadingProgress(int progress, String text) {
		if (lockCurrentForm) {
			return;
		}
		if (progress == -1) {
			loadingText= null;
		} else {
			// Each update pushes the deadline forward, so only a wait screen that stops updating
			// times out.
			stallDeadline= System.currentTimeMillis()+getStallTime();
			if (text != null) {
				loadingText= text;
			}
		}
		loadingProgress= progress;
		requestRepaint();
	}

	private static long getStallTime() {
		// The registry value is in seconds, 60 by default, and is returned in milliseconds.
		return 1000L*Integer.parseInt(Registry.get("network.connection.stallTimeout", "60"));
	}

	public void resetStallTimeout() {
		stallDeadline= System.currentTimeMillis()+getStallTime();
		bStallTimeout= false;
	}

	public void popup(String text, int ms) {
		popup.init(text, ms);
		// A new popup clears any earlier key, so it is not dismissed at once.
		popupKey= false;
		requestRepaint();
	}

	/**
	 * Shows a KForm on this canvas or hands a plain Displayable to the phone; null leaves the
	 * screen as it is (pause). A new screen ends the wait screen. Returns what was current; the
	 * form it replaces is told so.
	 */
	public Object setCurrent(Object next) {
		Object prev= current;
		if (lockCurrentForm) {
			return prev;
		}
		// Only a KBasicForm is told, and not when the same form is set again.
		if (prev instanceof KBasicForm && prev != next) {
			((KBasicForm) prev).displayStateChange(2, next);
		}
		current= next;
		// Also drops the wait screen's text.
		setLoadingProgress(-1, null);
		if (next instanceof KForm) {
			((KForm) next).invalidate();
			midpDisplay.setCurrent(this);
		} else if (next instanceof Displayable) {
			midpDisplay.setCurrent((Displayable) next);
		}
		requestRepaint();
		return prev;
	}

	/**
	 * The splash screen's steps are shown as its texts; the step itself changes nothing here.
	 */
	public Object setCurrent(Object next, int splashStep) {
		return setCurrent(next);
	}

	public Object getCurrent() {
		return current;
	}

	public KForm getCurrentForm() {
		return current instanceof KForm ? (KForm) current : null;
	}

	private void tick() {
		long now= System.currentTimeMillis();
		Object c= current;
		if (c instanceof KBasicForm) {
			((KBasicForm) c).tick();
		}
		if (popup.isValid()) {
			popup.tick(now, popupKey);
		}
		// paint sets animated, so animated images repaint at most once per tick and stop when none
		// is drawn.
		if (animated) {
			animated= false;
			requestRepaint();
		}
		if (loadingProgress != -1) {
			// Shifts the colour cycle by one cell per tick.
			waitPhase++;
			requestRepaint();
			// Only set here; resetStallTimeout clears it.
			if (now > stallDeadline) {
				bStallTimeout= true;
			}
		}
	}

	static Command softCommand(KBasicForm form, boolean positive) {
		for (int i= 0; i < form.commands.size(); i++) {
			Command c= (Command) form.commands.elementAt(i);
			// The first command of the wanted kind, in order of addCommand, wins.
			if (isPositiveCommand(c) == positive) {
				return c;
			}
		}
		return null;
	}

	protected void paint(Graphics g) {
		int w= getWidth();
		int h= getHeight();
		Object c= current;
		if (c instanceof KBasicForm) {
			KBasicForm form= (KBasicForm) c;
			int y0= form.getY0();
			// The content is drawn first, translated below the title and clipped, so the bars
			// drawn later cover any overflow.
			g.translate(0, y0);
			g.setClip(0, 0, w, form.getContentAreaHeight());
			form.paint(g);
			g.translate(0, -y0);
			g.setClip(0, 0, w, h);
			KStyle style= form.getStyle(3);
			if (y0 > 0) {
				style.fill(g, 0, 0, w, y0);
				int x= border;
				if (form.getTitleIcon() != null) {
					g.drawImage(form.getTitleIcon().getImage(), x, y0/2, Graphics.LEFT|Graphics.VCENTER);
					x+= form.getTitleIcon().getWidth()+border;
				}
				if (form.getTitle() != null) {
					applyStyle(style, g);
					boolean center= (style.align&Graphics.HCENTER) != 0;
					// A centred title is centred in the space right of the icon, at (x+w)/2.
					g.drawString(form.getTitle(), center ? (x+w)/2 : x, border/2, Graphics.TOP|(center ? Graphics.HCENTER : Graphics.LEFT));
				}
			}
			style= form.getStyle(4);
			style.fill(g, 0, h-commandHeight, w, commandHeight);
			applyStyle(style, g);
			Command left= softCommand(form, false);
			Command right= softCommand(form, true);
			if (left != null) {
				g.drawString(left.getLabel(), border, h-commandHeight+border/2, Graphics.TOP|Graphics.LEFT);
			}
			if (right != null) {
				g.drawString(right.getLabel(), w-border, h-commandHeight+border/2, Graphics.TOP|Graphics.RIGHT);
			}
		} else {
			// Other screens get only the base background here.
			KStyle.getStyle(0).fill(g, 0, 0, w, h);
		}
		if (loadingProgress != -1) {
			paintWaitscreen(g, w, h);
		}
		if (popup.isValid()) {
			popup.paintPopup(g, KStyle.getStyle(24));
		}
	}

	/**
	 * A box with a row of cells cycling through the colour table, the progress bar and the text.
	 */
	private void paintWaitscreen(Graphics g, int w, int h) {
		KStyle style= KStyle.getStyle(11);
		// The box is three quarters of the width, and its inner width splits into 8 cells: w 240
		// with border 4 gives bw 180, inner 172 and cell 21.
		int bw= w*3/4;
		int inner= bw-2*border;
		int cell= inner/8;
		WordWrap text= loadingText == null ? null : new WordWrap(style, loadingText, inner);
		int bh= 4*border+cell+border+(text == null ? 0 : text.getHeight()+border);
		int x= (w-bw)/2;
		int y= (h-bh)/2;
		style.fill(g, x, y, bw, bh);
		style.frame(g, x, y, bw, bh);
		for (int i= 0; i < 8; i++) {
			g.setColor(waitColors[(i+waitPhase)%waitColors.length]);
			g.fillRect(x+border+i*cell+1, y+border, cell-2, cell);
		}
		g.setColor(style.color);
		g.drawRect(x+border, y+2*border+cell, inner-1, border);
		// The fill is capped at 100 percent: 50 on an inner width of 172 fills 86 pixels.
		g.fillRect(x+border, y+2*border+cell, inner*Math.min(100, loadingProgress)/100, border);
		if (text != null) {
			text.paint(g, x+border, y+4*border+cell, Graphics.TOP|style.align);
		}
	}

	/**
	 * Soft keys (-6 left, -7 right) run the form's commands, even during the wait screen; other
	 * keys go to the form as a game action or as the key's code. A key sends a popup away.
	 */
	protected void keyPressed(int keyCode) {
		if (popup.isValid()) {
			// While a popup shows, any key only flags it for the popup's tick.
			popupKey= true;
			return;
		}
		if (!(current instanceof KBasicForm)) {
			return;
		}
		KBasicForm form= (KBasicForm) current;
		if (keyCode == -6 || keyCode == -7) {
			Command c= softCommand(form, keyCode == -7);
			if (c != null) {
				form.commandAction(c, this);
			}
			return;
		}
		// Other keys are ignored while the wait screen shows.
		if (loadingProgress != -1) {
			return;
		}
		int action= 0;
		// getGameAction throws for codes that are not keys; those are passed on as plain key
		// codes.
		try {
			action= getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
		}
		boolean game= action == UP || action == DOWN || action == LEFT || action == RIGHT || action == FIRE;
		// Game actions arrive as Canvas constants, so FIRE is 8, the value KItem checks for.
		form.keyPressed(game ? action : keyCode);
	}

	protected void pointerPressed(int x, int y) {
		// Presses on the soft-key bar are left to pointerReleased.
		if (current instanceof KBasicForm && loadingProgress == -1 && y < getHeight()-commandHeight) {
			((KBasicForm) current).pointerPressed(x, y);
		}
	}

	protected void pointerReleased(int x, int y) {
		if (popup.isValid()) {
			popupKey= true;
		} else if (y >= getHeight()-commandHeight) {
			// A release on the soft-key bar acts as the left or right soft key, by which half was
			// tapped.
			keyPressed(x < getWidth()/2 ? -6 : -7);
		} else if (current instanceof KBasicForm && loadingProgress == -1) {
			((KBasicForm) current).pointerReleased(x, y);
		}
	}

}
