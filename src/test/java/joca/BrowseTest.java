/*
 * Drives the MIDlet through Phone against the StandInServer process and checks both the server log
 * lines and what the screens show. NAME_ASCENDING runs the tests in letter order, and all of them
 * share the one server and MIDlet started in startPhone. A typical test opens a page by URL, acts
 * through key codes or game actions, then waits on a log line or a form title. Log searches start
 * from an index taken just before the action, so lines from earlier tests cannot match. startGame
 * and waitForPlayer hold the waits shared by the game tests.
 */
package joca;

import static kui.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import kui.KBasicForm;
import kui.KDisplay;
import kui.KForm;
import kui.KGauge;
import kui.KImageGifImpl;
import kui.KStringItem;
import kui.KTabItem;
import kui.KTextField;
import lanbenex.Registry;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The MIDlet against the stand-in server over the socket, one job a test; the exit link ends it,
 * so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowseTest {

	/**
	 * The sms-outbox property points the MIDlet's sent messages at this file; deleting it first
	 * lets f_ read only its own message.
	 */
	static final File outbox= new File("target/sms-outbox.txt");

	@BeforeClass
	public static void startPhone() throws Exception {
		outbox.delete();
		System.setProperty("sms-outbox", outbox.getPath());
		startServer(null);
		start();
	}

	@Test
	public void a_opensStartPage() {
		// The open packet's log line must carry the emulator and the app parameters the client
		// sends.
		String open= logLine(waitForLog("<- O"));
		assertTrue(open, open.indexOf("j2me=MicroEmulator") != -1 && open.indexOf("app=Joca-4.55") != -1);
		waitForLog("<- G /start");
		waitForTitle("Stand-in server");
		// The start page focuses its first link, Items, and offers Exit on the left soft key.
		assertEquals("Items", focussedText());
		assertEquals("Exit", softKey(false));
	}

	@Test
	public void b_readsEveryItemKindAndSubpages() {
		open("/items", "Items");
		// The item indexes here are positions on the /items page as the server sends it.
		assertTrue(item(1).getImage() instanceof KImageGifImpl);
		assertEquals("Go", item(3).getLabel());
		assertEquals(">", item(4).getLabel());
		assertEquals(80, item(6).relativeWidth);
		assertEquals("Total for 3 x 1.5", item(8).getLabel());
		assertEquals("4,50", ((KStringItem) item(8)).getText());
		assertTrue(item(9) instanceof KGauge);
		KTabItem tabs= (KTabItem) item(10);
		assertEquals(3, tabs.tabs.size());
		// tabs.png is 60 px wide: a tap at 45 is two tabs right, from the last to the second
		tabs.focusIndex= 2;
		tabs.pointerReleased(45, 1);
		assertEquals(1, tabs.focusIndex);
		assertEquals("*", item(11).getLabel());
		assertEquals("More", softKey(true));
		// Key code -7 fires the right soft command, here More, which loads the subpage; -6 fires
		// the left one.
		press(-7);
		waitForTitle("More items");
		open("/items", "Items");
		// Five DOWN presses bring focus to the item explaining the clear key; key code -8 then
		// returns to the start page.
		for (int i= 0; i < 5; i++) {
			pressAction(Canvas.DOWN);
		}
		assertEquals("The clear key goes to the start page", focussedText());
		press(-8);
		waitForTitle("Stand-in server");
	}

	@Test
	public void c_followsLinkAndComesBackFromCache() {
		open("/start", "Stand-in server");
		pressAction(Canvas.DOWN);
		assertEquals("Form and submit", focussedText());
		pressAction(Canvas.FIRE);
		waitForTitle("Form");
		// Taking the index of the G line keeps the later search from matching an N packet logged
		// before it.
		int from= waitForLog("<- G /form");
		press(-6);
		waitForTitle("Stand-in server");
		// Going back sends an N packet for /start rather than a new G, and its kill-0 parameter
		// names /form.
		assertTrue(logLine(waitForLog("<- N /start", from)).indexOf("kill-0=/form") != -1);
	}

	@Test
	public void d_fillsInAndSubmitsForm() throws Exception {
		KForm form= open("/form", "Form");
		pressAction(Canvas.FIRE);
		TextBox box= (TextBox) waitForScreen(TextBox.class);
		box.setString("Alice");
		// Calling DISMISS_COMMAND directly carries the TextBox string back into the form's field.
		form.commandAction(KForm.DISMISS_COMMAND, box);
		assertEquals("Alice", ((KTextField) item(0)).getString());
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		Form dateForm= (Form) waitForScreen(Form.class);
		((DateField) dateForm.get(0)).setDate(((KTextField) new KTextField(null, "2026-03-05", 10, 256)).getDate());
		form.commandAction(KForm.DISMISS_COMMAND, dateForm);
		for (int i= 0; i < 3; i++) {
			pressAction(Canvas.DOWN);
		}
		// RIGHT on the item three below changes its choice; -7 then submits, and the post must
		// carry all five values.
		pressAction(Canvas.RIGHT);
		press(-7);
		String post= logLine(waitForLog("<- P /form/post"));
		assertTrue(post, post.indexOf("name=Alice") != -1 && post.indexOf("remember=true") != -1
				&& post.indexOf("date=2026-03-05") != -1 && post.indexOf("color=b") != -1 && post.indexOf("size=Large") != -1);
		waitForTitle("Posted");
		assertEquals("Alice", Registry.get("name", null));
	}

	@Test
	public void e_refusesEmptyRequiredField() {
		KBasicForm form= open("/form", "Form");
		// Forces focus onto item 0, the name field, whichever item the opened form focuses first.
		form.setFocusIndexForced(0);
		pressAction(Canvas.FIRE);
		TextBox box= (TextBox) waitForScreen(TextBox.class);
		box.setString(" ");
		form.commandAction(KForm.DISMISS_COMMAND, box);
		press(-7);
		// The blank name fails validation, so an Invalid data form appears whose item 1 ends with
		// the field's label; -6 must return the very same form object.
		waitForTitle("Invalid data");
		assertTrue(((KStringItem) item(1)).getText().endsWith("Name"));
		press(-6);
		assertSame(form, waitForTitle("Form"));
	}

	@Test
	public void f_ordersBySms() throws Exception {
		open("/form#order", "SMS order");
		press(-7);
		String post= logLine(waitForLog("<- P /form/order"));
		// The post reports that the message was sent and its submit id; the outbox line holds the
		// address and the text separated by a tab.
		assertTrue(post, post.indexOf("smsSent=true") != -1 && post.indexOf("submitId=A1") != -1);
		assertEquals("sms://12345\tSHOP A1", new String(Files.readAllBytes(outbox.toPath())).trim());
	}

	@Test
	public void g_playsSoundWithPopup() {
		open("/sound", "Sound");
		waitFor("popup", new Condition() {
			public boolean holds() {
				return popupShown();
			}
		});
		waitFor("sound played to its end", new Condition() {
			public boolean holds() {
				// Both player fields cleared means the sound has ended and its player is released.
				return "".equals(Joca.playerMediaURL) && Joca.player == null;
			}
		});
		press(-6);
		waitFor("popup sent away", new Condition() {
			public boolean holds() {
				return !popupShown();
			}
		});
	}

	@Test
	public void h_playsMediaClipAndGoesBack() {
		open("/media", "Media");
		// The media page sets the player's URL as soon as it opens; going back must release the
		// player.
		assertEquals("/client/clip.wav", Joca.playerMediaURL);
		press(-6);
		waitFor("back from media", new Condition() {
			public boolean holds() {
				return form() != null && !"Media".equals(form().getTitle());
			}
		});
		assertNull(Joca.player);
	}

	@Test
	public void i_playsGameUntilGiveUp() {
		startGame();
		// Two FIRE presses make a move, sent as a t packet; -6 with Give up sends x, and Menu on
		// the left key marks game over.
		int from= serverLog.size();
		pressAction(Canvas.FIRE);
		pressAction(Canvas.FIRE);
		waitForLog("<- t", from);
		waitFor("next turn", new Condition() {
			public boolean holds() {
				return "Give up".equals(softKey(false));
			}
		});
		press(-6);
		waitForLog("<- x", from);
		waitFor("game over", new Condition() {
			public boolean holds() {
				return "Menu".equals(softKey(false));
			}
		});
		press(-6);
		waitForTitle("Stand-in server");
	}

	@Test
	public void ia_undoesSendsShortTurnAndChangesToken() {
		startGame();
		// One FIRE makes Undo the left command; -6 undoes it, so Give up is back.
		pressAction(Canvas.FIRE);
		assertEquals("Undo", softKey(false));
		press(-6);
		assertEquals("Give up", softKey(false));
		pressAction(Canvas.FIRE);
		int from= serverLog.size();
		press(-7);
		int sent= waitForLog("<- t", from);
		// -7 sends the turn with a single pick; its log line ends with bin 2, against bin 4 for
		// the two-pick turn at the end.
		assertTrue(logLine(sent).endsWith("bin 2"));
		waitFor("token turn", new Condition() {
			public boolean holds() {
				return "Change".equals(softKey(true));
			}
		});
		press(-7);
		pressAction(Canvas.DOWN);
		pressAction(Canvas.FIRE);
		// Picking the second token is logged as ti=1; searching from sent+1 skips the short turn's
		// own line.
		int token= waitForLog("<- t", sent + 1);
		assertTrue(logLine(token).indexOf("ti=1") != -1);
		waitFor("turn with no time limit", new Condition() {
			public boolean holds() {
				return "Your turn".equals(form().getTitle()) && "Hint".equals(softKey(true));
			}
		});
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.RIGHT);
		pressAction(Canvas.FIRE);
		pressAction(Canvas.FIRE);
		assertTrue(logLine(waitForLog("<- t", token + 1)).endsWith("bin 4"));
		press(-6);
	}

	@Test
	public void ib_playsGameSounds() {
		startGame();
		pressAction(Canvas.FIRE);
		pressAction(Canvas.FIRE);
		// Waits first for a player of resource 0, then for the countdown sound.
		waitForPlayer("0");
		waitForPlayer("game.countdownSound");
		press(-6);
	}

	/** Starts a new game and waits for its first turn. */
	static void startGame() {
		// Capturing the old form makes the wait require a new Game form, not one left by an
		// earlier game; a title of Your turn followed by digits means the countdown runs.
		final KForm old= form();
		Joca.gotoUrl("/game", false);
		waitFor("turn countdown", new Condition() {
			public boolean holds() {
				return form() != old && form() instanceof Game && form().getTitle().matches("Your turn \\d+");
			}
		});
	}

	/** Waits for a player of this resource, then for its end. */
	static void waitForPlayer(final String resource) {
		waitFor("player of "+resource, new Condition() {
			public boolean holds() {
				return Joca.player != null && resource.equals(Joca.playerMediaURL);
			}
		});
		waitFor("sound played to its end", new Condition() {
			public boolean holds() {
				return "".equals(Joca.playerMediaURL) && Joca.player == null;
			}
		});
	}

	@Test
	public void j_takesSettingsFromPages() {
		int from= serverLog.size();
		open("/scramble", "Scrambled link");
		assertEquals("standin-user", Registry.get("uid", null));
		assertEquals("5a3c96e1f00d7b42", Registry.get("key", null));
		open("/plain", "Plain link");
		// The server still scrambles its /plain page with the key set by /scramble; that page then
		// removes the key and sets the wait screen's color table.
		assertTrue(logLine(waitForLog("-> P /plain", from)).endsWith("scrambled"));
		assertNull(Registry.get("key", null));
		assertEquals("2060c0,80a0e0,c0d0f0", Registry.get("waitscreen.animation.colortable", null));
	}

	@Test
	public void k_followsPageTimeout() {
		open("/timeout", "Timeout");
		// The timeout page leads back to the start page by itself, with no key pressed.
		waitForTitle("Stand-in server");
	}

	@Test
	public void l_reportsFailingPage() {
		Joca.gotoUrl("/broken", false);
		// A failing page is logged as E by the server and shown as the Error form by the client.
		waitForLog("<- E /broken");
		waitForTitle("Error");
	}

	@Test
	public void m_pausesAndResumes() throws Exception {
		KForm form= open("/start", "Stand-in server");
		MIDlet midlet= MIDletBridge.getCurrentMIDlet();
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		// pauseApp leaves the display with nothing current; startApp must restore the same form
		// object.
		assertNull(self().getCurrent());
		MIDletBridge.getMIDletAccess(midlet).startApp();
		assertSame(form, form());
	}

	@Test
	public void n_waitScreenKeepsItsTextUntilTheNextScreen() {
		KBasicForm form= open("/start", "Stand-in server");
		self().setLoadingProgress(0, "Sending the form");
		// A null text leaves the earlier loading text in place; setCurrent then ends loading,
		// giving progress -1 and no text.
		self().setLoadingProgress(40, null);
		assertEquals("Sending the form", waitText());
		self().setCurrent(form);
		assertEquals(-1, self().loadingProgress);
		assertNull(waitText());
	}

	@Test
	public void o_takesPhotoAndSendsIt() {
		// Holds the index of the last post line, so the second visit waits for a newer one; two
		// visits show the camera works again after a photo has been sent.
		int posted= -1;
		for (int visit= 0; visit < 2; visit++) {
			open("/camera", "Camera");
			// Through the phone's display, which hands the key to the screen it shows.
			MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(-7);
			posted= waitForLog("<- P /camera/post", posted+1);
			assertTrue(logLine(posted).matches(".* bin \\d+"));
			waitForTitle("Posted");
		}
		assertEquals("an image of 320 x 240", ((KStringItem) item(4)).getText());
	}

	@Test
	public void z_exitLinkEndsMidlet() {
		// After a full page round trip no packet is left in flight to be cut off by the close.
		open("/plain", "Plain link");
		final MIDlet midlet= MIDletBridge.getCurrentMIDlet();
		// The client handles /client/exit itself; C is the close packet logged before the MIDlet
		// ends.
		Joca.gotoUrl("/client/exit", false);
		waitForLog("<- C");
		waitFor("MIDlet ended", new Condition() {
			public boolean holds() {
				return MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
	}
}
