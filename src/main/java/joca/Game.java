/*
 * Shows a board game on a grid, drawn from a sprite sheet, and lets the player pick cells with the
 * keys or by tapping, while a server drives the game through typed messages. handleMessage applies
 * shared properties and then dispatches by type. A 'g' message must come first, because it sizes
 * the board and creates matrix; 'f', 'a', 'r' and 't' then update cells, animations, resources and
 * the current turn. Picked cells build up in turn until sendTurn posts them, and submittingTurn
 * blocks further input until the next server message clears it. tick repaints running animations,
 * counts down the turn deadline and sends the turn automatically when the deadline runs out.
 */
package joca;

import cache.ObjectCache;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import kui.KBasicForm;
import kui.KCommandListener;
import kui.KDisplay;
import kui.KImage;
import kui.KImageUtil;
import kui.KStyle;

import lanbenex.Tools;

/**
 * Implementation of the Screen for Jocas games.
 */
public final class Game extends KBasicForm implements KCommandListener {

	// Animation data (set through animation message)
	private byte[] animations;

	private String plainTitle;
	private boolean animationActive;
	// Countdown-parameter:
	private int countdownSound = -1;
	/**
	 * Remaining whole second at which tick plays the next countdown sound; handleTurnMessage
	 * resets it to 5, so the sound plays at 5, 4, … 0 seconds left.
	 */
	private long lastSecs;

	/**
	 * Title texts by index, filled from "msgN" keys of a 'g' message and picked by the "t"
	 * property.
	 */
	private final String[] msgs = new String[32];

	/**
	 * Resources by the numeric address of an 'r' message: an Image for image MIME types, raw bytes
	 * otherwise. Sounds are played from here by index.
	 */
	private final Object[] resources = new Object[32];
	private final String[] mimeTypes = new String[32];

	// Properties:
	private long timeout;
	/**
	 * Offset inside turnMatrix of the token table, or -1 when a turn is a sequence of single
	 * cells. At that offset there is one byte with the token count, then three bytes per token:
	 * width, height, and the offset of its width*height pattern of sprite values, stored row by
	 * row.
	 */
	private int tokenTable = -1;
	private int tokenId;
	/**
	 * Multiplies the 40 ms animation frame interval; for example 2 gives one frame every 80 ms.
	 */
	private int animationFactor = 1;

	private String giveUpLabel = "Give Up";
	private String backLabel = "Back";
	private String sendLabel = "Send";
	private String changeLabel = "Change";
	private String rskLabel;
	private String lskLabel;
	private String rskUrl;
	private String lskUrl;
	private boolean isGameOver = false;

	/**
	 * Label of a right softkey that sends a 'k' trigger instead of a turn; an empty "keyLabel_rsk"
	 * sets it back to null.
	 */
	private String serverTrigger_RskLabel;

	private Command lsk;
	private Command rsk;
	private KImage sprites;
	private int spriteCols;
	private int spriteRows;
	private int matrixHeight;
	private int matrixWidth;

	// Colors:
	private int blinkColor = 0xFFFFFF;
	private int cellWidth;
	private int cellHeight;
	private int cursorType;

	private int errorColor = 0xFF0000;
	private int cursorColor = 0x00FF00;
	private int arrowColor = -1;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int focusX;
	private int focusY;
	private int minSteps;
	private int maxSteps;
	private int step;
	private byte[] turn;

	// Set during field message:
	private byte[] matrix;

	// Set during turn message:
	private byte[] turnMatrix;
	/**
	 * Time of the last animation frame step, compared against the frame interval in paint.
	 */
	private long lastAdvance;
	/**
	 * True from the moment a turn or trigger is sent until the next server message arrives; while
	 * it is set, keys and taps are ignored and the cursor blinks.
	 */
	private boolean submittingTurn;

	// Helper-Stuff:
	private final Object submittingTurnLockObj = new Object();
	/**
	 * Delay for the next handleMessage, in ms. A positive value is slept through. A negative value
	 * is counted up toward zero by paint on each frame step, so the wait is measured in drawn
	 * frames.
	 */
	private int toSleep;

	private boolean gamePaused = false;

	public Game() {
		super("Game");
		setCommandListener(this);
	}

	/**
	 * Zeichnet vier Ecken statt eines Rahmens
	 *
	 * @param g Graphics-Objekt auf das gezeichnet werden soll
	 * @param x0 X-Koordinate der linken oberen Ecke
	 * @param y0 Y-Koordinate der linken oberen Ecke
	 * @param x1 X-Koordinate der rechten unteren Ecke
	 * @param y1 Y-Koordinate der rechten unteren Ecke
	 */
	private void drawCorners(Graphics g, int x0, int y0, int x1, int y1, int er) {
		// nw ecke:
		g.drawLine(x0, y0, x0 + er, y0);
		// Each corner gets two lines of length er, one horizontal and one vertical, pointing
		// inward from that corner.
		g.drawLine(x0, y0, x0, y0 + er);
		// sw ecke:
		g.drawLine(x0, y1, x0 + er, y1);
		g.drawLine(x0, y1, x0, y1 - er);
		// no ecke:
		g.drawLine(x1, y0, x1 - er, y0);
		g.drawLine(x1, y0, x1, y0 + er);
		// so ecke:
		g.drawLine(x1, y1, x1 - er, y1);
		g.drawLine(x1, y1, x1, y1 - er);
	}//drawCorners-Ende

	//| PAINT |

	public void paint(Graphics g) {
		// The pause title is set again on every repaint, so the countdown title written by tick is
		// covered while the game is paused.
		if (isGamePaused()) setTitle("Pause");
		super.paint(g);

		// Nothing can be drawn until a 'g' message has created the board.
		if (matrix == null) return;

		int width = getContentAreaWidth();
		int height = getContentAreaHeight();

		// Centres the board in the content area; if the board is larger than the area, the offset
		// turns negative and the board is clipped on both sides.
		int x0 = (width - matrixWidth * cellWidth) >> 1;
		int y0 = (height - matrixHeight * cellHeight) >> 1;

		// advance animations
		long now = System.currentTimeMillis();
		// Animations step at most once per 40*animationFactor ms, however often paint runs.
		boolean advance = now - lastAdvance >= 40 * animationFactor;
		if (advance) {
			lastAdvance = now;
			if (toSleep < 0) toSleep = Math.min(toSleep + 40 * animationFactor, 0);
		}

		// draw local animation
		animationActive = drawLocalAnimation(g, x0, y0, advance);

		int x = x0 + cellWidth * focusX;
		int y = y0 + cellHeight * focusY;
		byte[] tm = turnMatrix;
		if (tm != null && !isGamePaused()) {
			// Masking bit 0x100 of the clock switches the colour every 256 ms, which makes the
			// cursor blink while a submit is pending.
			if (submittingTurn && (System.currentTimeMillis() & 0x100) == 0) {
				g.setColor(blinkColor);
			} else {
				g.setColor(isLegalMove(focusX, focusY) ? cursorColor : errorColor);
			}

			if (tokenTable == -1) {
				drawCursor(g, cursorType, x, y, 1, 1, true);

				// Walks the recorded steps from the newest back to the first. While submitting,
				// the newest step lies under the cursor, so the loop starts one step earlier (-4
				// instead of -2).
				for (int i = (step << 1) - (submittingTurn ? 4 : 2); i >= 0; i -= 2) {
					int nx = turn[i] * cellWidth + x0;
					int ny = turn[i + 1] * cellHeight + y0;
					int halfCellWidth = cellWidth >> 1;
					int halfCellHeight = cellHeight >> 1;

					g.drawLine(x + halfCellWidth, y + halfCellHeight, nx + halfCellWidth, ny + halfCellHeight);

					g.setColor(0xFFFF00);
					g.drawRect(nx - 1, ny - 1, cellWidth + 1, cellHeight + 1);
					g.drawRect(nx - 2, ny - 2, cellWidth + 3, cellHeight + 3);
				}
			} else {
				// Reads this token's width, height and pattern offset from the token table.
				int tw = tm[tokenTable + tokenId * 3 + 1];
				int th = tm[tokenTable + tokenId * 3 + 2];
				int tp = tm[tokenTable + tokenId * 3 + 3];

				for (int ty = 0; ty < th; ty++) {
					for (int tx = 0; tx < tw; tx++) {
						if (focusX + tx < matrixWidth && focusY + ty < matrixHeight) {
							// Cells of the token that would fall past the right or bottom board
							// edge are not drawn.
							KDisplay.drawIcon(g, sprites, x + tx * cellWidth, y + ty * cellHeight, tm[tp] - 1, spriteCols, spriteRows);
						}
						tp++;
					}
				}
				drawCursor(g, cursorType, x, y, tw, th, true);
			}
		}
	}

	/**
	 * Draws the matrix. May advance animation and may remove animations from matrix.
	 *
	 * @return Is the local animation is still 'in progress'?
	 */
	private boolean drawLocalAnimation(Graphics g, int x0, int y0, boolean advance) {
		// Cell values, stored row by row: above zero is a sprite index plus one, zero is empty,
		// and a negative value -k points at animations[k-1]. Every cell that is negative when this
		// method reads it makes the method return true.
		int y = y0;
		int pos = 0;
		boolean localAnimationActive = false;
		for (int my = 0; my < matrixHeight; my++) {
			int x = x0;
			for (int mx = 0; mx < matrixWidth; mx++) {
				int v = matrix[pos];
				if (v < 0) {
					localAnimationActive = true;
					int cmd = animations[-v - 1];
					// -1 is a jump: the byte just before it becomes the cell's new value, which
					// can be a sprite or another pointer. A value that is not positive is not
					// drawn in this frame.
					if (cmd == -1) {
						v = animations[-v - 2];
						matrix[pos] = (byte) v;
					} else if (cmd < 0) {
						// Any other negative command is a relative jump back: for v=-10 and
						// cmd=-3, v becomes -7, and animations[6] is shown.
						v -= cmd;
						matrix[pos] = (byte) v;
						v = animations[-v - 1];
					} else {
						if (advance) {
							// A non-negative command is a frame (0 means blank). On a frame step
							// the pointer moves one entry forward; for example -3 becomes -4.
							matrix[pos] = (byte) (v - 1);
						}
						v = cmd;
					}
				}

				if (v > 0) {
					KDisplay.drawIcon(g, sprites, x, y, v - 1, spriteCols, spriteRows);
				}

				x += cellWidth;
				pos++;
			}
			y += cellHeight;
		}
		return localAnimationActive;
	}

	/**
	 * Zeichnet Cursor an Position (x,y) auf dem Graphics-Objekt g
	 *
	 * @param g Graphics-Objekt auf das gezeichnet werden soll
	 * @param type Art des Cursors: 1 = Zielfadenkreuz, 2 = Rechteck
	 * @param x X-Koordinate der linken oberen Ecke
	 * @param y Y-Koordinate der linken oberen Ecke
	 * @param tw Token-Weite oder 1
	 * @param th Token-Höhe oder 1
	 * @param arrows Ob Bewegungspfeile gezeichnet werden sollen
	 */
	private void drawCursor(Graphics g, int type, int x, int y, int tw, int th, boolean arrows) {
		// Cursor size in pixels covers the token footprint: tw by th cells.
		int cw = tw * cellWidth;
		int ch = th * cellHeight;
		int halfCellWidth = cellWidth >> 1;
		int halfCh = ch >> 1;
		int halfCw = cw >> 1;
		switch (type) {
			// -1 draws no outline; 1 draws a crosshair; 2 draws a double rectangle; any other
			// value draws corner brackets.
			case -1:
				break;
			case 1://Zielfadenkreuz
				// With cw=24, the crosshair arms stop at x+8 and x+16, and the corner brackets sit
				// at x+4 and x+20.
				int x1 = x + cw / 6;
				int x2 = x + cw / 3;
				int x3 = x + cw - cw / 3;
				int x4 = x + cw - cw / 6;

				int y1 = y + ch / 6;
				int y2 = y + ch / 3;
				int y3 = y + ch - ch / 3;
				int y4 = y + ch - ch / 6;

				// Fadenkreuz mitte
				g.drawLine(x + halfCw, y, x + halfCw, y2);
				g.drawLine(x + halfCw, y3, x + halfCw, y + ch);

				g.drawLine(x, y + halfCh, x2, y + halfCh);
				g.drawLine(x3, y + halfCh, x + cw, y + halfCh);

				// Nordwesten
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);

				// Südwesten
				g.drawLine(x1, y4, x1, y3);
				g.drawLine(x1, y4, x2, y4);

				// Ostseite
				// Nordosten
				g.drawLine(x4, y1, x4, y2);
				g.drawLine(x4, y1, x3, y1);

				// Südosten
				g.drawLine(x4, y4, x4, y3);
				g.drawLine(x4, y4, x3, y4);
				break;
			case 2://Rechteck
				g.drawRect(x - 1, y - 1, cw + 1, ch + 1); // + 1
				g.drawRect(x - 2, y - 2, cw + 3, ch + 3); // + 2
				break;
			default:
				drawCorners(g, x - 1, y - 1, x + cw, y + ch, (cellWidth + cellHeight) / 6); // + 1
				drawCorners(g, x - 2, y - 2, x + cw + 1, y + ch + 1, ((cellWidth + cellHeight) / 6) + 1); // + 2
				break;
		}
		// An arrow appears on each side where the cursor can move without wrapping around; the tip
		// lies half a cell outside the cursor and the base a quarter cell outside.
		if (arrows && arrowColor != -1) {
			int quaterCellWidth = cellWidth >> 2;
			int quaterCellHeight = cellHeight >> 2;

			if (focusX > minX) {
				arrow(g, x - halfCellWidth, y + halfCh,
						x - quaterCellWidth, y + halfCh + quaterCellHeight,
						x - quaterCellWidth, y + halfCh - quaterCellHeight);
			}
			if (focusX + tw - 1 < maxX) {
				arrow(g, x + cw + halfCellWidth, y + halfCh,
						x + cw + quaterCellWidth, y + halfCh + quaterCellHeight,
						x + cw + quaterCellWidth, y + halfCh - quaterCellHeight);
			}

			int halfCellHeight = cellHeight >> 1;
			if (focusY > minY) {
				arrow(g, x + halfCw, y - halfCellHeight,
						x + halfCw + quaterCellWidth, y - quaterCellHeight,
						x + halfCw - quaterCellWidth, y - quaterCellHeight);
			}
			if (focusY + th - 1 < maxY) {
				arrow(g, x + halfCw, y + ch + halfCellHeight,
						x + halfCw + quaterCellWidth, y + ch + quaterCellHeight,
						x + halfCw - quaterCellWidth, y + ch + quaterCellHeight);
			}
		}
	}

	/**
	 * Draws an Arrow
	 *
	 * @param g Graphics Context
	 * @param x0 x point 0
	 * @param y0 y point 0
	 * @param x1 x point 1
	 * @param y1 y point 1
	 * @param x2 x point 2
	 * @param y2 y point 2
	 */
	private void arrow(Graphics g, int x0, int y0, int x1, int y1, int x2, int y2) {
		// While submitting, arrows are shown only if there is no cursor outline, and then in the
		// blink colour, so something still blinks on screen.
		if (!submittingTurn) {
			g.setColor(arrowColor);
		} else if (cursorType == -1) {
			g.setColor(blinkColor);
		} else return;

		if (submittingTurn && (System.currentTimeMillis() & 0x100) == 0) {
			g.drawLine(x0, y0, x1, y1);
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x0, y0);
		} else {
			g.fillTriangle(x0, y0, x1, y1, x2, y2);
		}
	}

	//| KEY EVENTS |

	public void keyPressed(int code) {
		// Keys do nothing outside the player's turn, during a submit or while paused.
		if (isUserInputDisabled()) return;
		int fw;
		int fh;
		// fw and fh are the footprint used for wrapping, so that a token always stays inside the
		// bounds.
		if (tokenTable == -1) {
			fw = 1;
			fh = 1;
		} else {
			fw = turnMatrix[tokenTable + 1 + 3 * tokenId];
			fh = turnMatrix[tokenTable + 2 + 3 * tokenId];
		}

		switch (code) {
			case Canvas.UP:
				focusY--;
				if (focusY < minY) {
					// Wraps to the far edge less the footprint: with maxY=7 and fh=3, UP from minY
					// goes to row 5.
					focusY = maxY - fh + 1;
				}
				repaint();
				return;

			case Canvas.LEFT:
				focusX--;
				if (focusX < minX) {
					focusX = maxX - fw + 1;
				}
				repaint();
				return;

			case Canvas.RIGHT:
				focusX++;
				if (focusX + fw - 1 > maxX) {
					focusX = minX;
				}
				repaint();
				return;

			case Canvas.DOWN:
				focusY++;
				if (focusY + fh - 1 > maxY) {
					focusY = minY;
				}
				repaint();
				return;

			case Canvas.FIRE:
				handleFireKey();
				return;
		}
	}

	private boolean isUserInputDisabled() {
		return turnMatrix == null || submittingTurn || isGamePaused();
	}

	/**
	 * Handles the 'fire' key event
	 */
	private void handleFireKey() {
		// Fire
		if (isLegalMove(focusX, focusY)) {
			// turn has room for maxSteps pairs, and sending starts as soon as step reaches
			// maxSteps, so this write always stays inside the array.
			turn[step << 1] = (byte) focusX;
			turn[(step << 1) + 1] = (byte) focusY;
			step++;

			if (step >= maxSteps) {
				sendTurn();
			}
			updateSoftkeys();
		}
	}

	private void sendTurn() {
		// Returns at once if a submit is already pending, so a user send and an automatic send
		// from tick at timeout cannot both go out.
		if (beginSubmit()) {
			return;
		}
		Hashtable props = new Hashtable();
		if (tokenTable >= 0) {
			props.put("ti", String.valueOf(tokenId));
		}
		// Remaining time in tenths of a second, rounded up: 150 ms left gives (150+99)/100 = 2.
		long remain = (timeout - System.currentTimeMillis() + 99) / 100;
		props.put("t", String.valueOf(Math.max(0, remain)));
		// Without a time limit (timeout 0) the steps chosen are always sent.
		if (remain > 0 || timeout == 0) {
			// Trims the buffer to the steps actually chosen; for example 2 of 4 possible steps
			// gives 4 bytes.
			if (step * 2 != turn.length) {
				byte[] t = new byte[step * 2];
				System.arraycopy(turn, 0, t, 0, step * 2);
				turn = t;
			}

			Joca.comHandler.sendMessage('t', "", props, turn, true);
		} else {
			// When time has run out under a limit, only the current cursor cell is sent.
			Joca.comHandler.sendMessage('t', "", props, new byte[]{(byte) focusX, (byte) focusY}, true);
		}
		repaint();
	}

	private boolean beginSubmit() {
		// Test-and-set under the lock. It returns true if a submit was already running; otherwise
		// it claims the submit and returns false.
		synchronized (submittingTurnLockObj) {
			if (submittingTurn) {
				return true;
			}
			submittingTurn = true;
		}
		return false;
	}

	private boolean isLegalMove(int x, int y) {
		if (tokenTable == -1) {
			return isLegalField(x, y);
		}
		// For a token, every cell of its footprint must be legal; cells off the board are illegal.
		for (int cy = 0; cy < turnMatrix[tokenTable + tokenId * 3 + 2]; cy++) {
			for (int cx = 0; cx < turnMatrix[tokenTable + tokenId * 3 + 1]; cx++) {
				if (!isLegalField(x + cx, y + cy)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean isLegalField(int x, int y) {
		if (x < 0 || y < 0 || x >= matrixWidth || y >= matrixHeight) {
			return false;
		}
		// turnMatrix starts with a bitmap of legal cells, one bit per cell, least significant bit
		// first: on a board 8 wide, cell (3,2) is pos 19, which is bit 3 of byte 2.
		int pos = y * matrixWidth + x;
		return (turnMatrix[pos >> 3] & (1 << (pos & 7))) != 0;
	}

	//M KOMMUNIKATION |

	public void handleMessage(char type, String address, Hashtable param, byte[] binData)
			throws Exception {
		// Honours the delay requested by the previous message before this one changes any state.
		if (toSleep != 0) {
			if (toSleep > 0) {
				Tools.sleep(Math.max(1, toSleep));
			} else {
				do {
					Tools.sleep(40);
				} while (toSleep < 0);
			}
		}
		String s = (String) param.get("s");
		// "s" is in tenths of a second; this sets the delay for the next message.
		toSleep = s == null ? 0 : Integer.parseInt(s) * 100;

		s = (String) param.get("keyLabel_rsk");
		if (s != null) {
			serverTrigger_RskLabel = s.length() > 0 ? s : null;
		}

		s = (String) param.get("trigger_pause");
		if (s != null) {
			setGamePaused(true);
			getKDisplay().popup(s, 5000);
		}

		s = (String) param.get("trigger_unpause");
		if (s != null && isGamePaused()) {
			// Unpausing drops any turn in progress, so input resumes only after a new 't' message.
			turnMatrix = null;
			setGamePaused(false);
			if (s.length() > 0) {
				getKDisplay().popup(s, 5000);
			}
		}

		s = (String) param.get("p");
		if (s != null) {
			int index = Integer.parseInt(s);
			// A sound failure is printed and does not stop the message from being applied.
			try {
				Joca.getInstance().playSound(s, (byte[]) resources[index], mimeTypes[index]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		synchronized (this) {
			KStyle.applyStyle(param, this);

			parseProperties(param);

			// Any incoming message ends a pending submit and discards the turn it belonged to.
			if (submittingTurn) {
				turnMatrix = null;
				submittingTurn = false;
			}

			switch (type) {
				case 'a': //Animation
					handleAnimationMessage(param, binData);
					break;
				case 'f': //Field
					handleFieldMessage(param, binData);
					break;
				case 'g': //Game
					handleGameMessage(param, binData);
					break;
				case 'r': //Resource
					handleResourceMessage(address, param, binData);
					break;
				case 't': //Turn
					handleTurnMessage(param, binData);
					break;
			}
		} //synchronsiered

		// Cursor and bounds overrides are applied after the dispatch, so they win over the
		// full-board bounds that a 'g' message has just set.
		String s2 = (String) param.get("cx");
		if (s2 != null) {
			focusX = Integer.parseInt(s2);
		}
		s2 = (String) param.get("cy");
		if (s2 != null) {
			focusY = Integer.parseInt(s2);
		}

		s2 = (String) param.get("maxX");
		if (s2 != null) {
			maxX = Integer.parseInt(s2);
		}
		s2 = (String) param.get("minX");
		if (s2 != null) {
			minX = Integer.parseInt(s2);
		}
		s2 = (String) param.get("maxY");
		if (s2 != null) {
			maxY = Integer.parseInt(s2);
		}
		s2 = (String) param.get("minY");
		if (s2 != null) {
			minY = Integer.parseInt(s2);
		}

		// Softkeys and screen are refreshed after every message, whatever its type.
		updateSoftkeys();
		repaint();
	}

	private void parseProperties(Hashtable param) {
		// title: set the title by plain text
		// t: set the title by text index
		String s = (String) param.get("title");
		// A plain "title" takes precedence over the indexed "t".
		if (s != null) {
			plainTitle = s;
			setTitle(s);
		} else {
			s = (String) param.get("t");
			if (s != null) {
				plainTitle = msgs[Integer.parseInt(s)];
				setTitle(plainTitle);
			}
		}

		if (param.get("v") != null) {
			// v: vibration
			int vibrate = Integer.parseInt((String) param.get("v"));
			// "v" is in tenths of a second; 5 vibrates for 500 ms.
			KDisplay.midpDisplay.vibrate(vibrate * 100);
		}

		s = (String) param.get("gl"); // Give-up label
		if (s != null) {
			giveUpLabel = s;
		}

		s = (String) param.get("sl"); // Send label
		if (s != null) {
			sendLabel = s;
		}

		s = (String) param.get("bl"); // Back label
		if (s != null) {
			backLabel = s;
		}

		s = (String) param.get("cl"); // Change label
		if (s != null) {
			changeLabel = s;
		}

		s = (String) param.get("cs"); // Countdown sound
		if (s != null) {
			countdownSound = Integer.parseInt(s);
		}

		s = (String) param.get("ct"); // Cursor type
		if (s != null) {
			cursorType = Integer.parseInt(s);
		}

		s = (String) param.get("cc"); // cursor color
		if (s != null) {
			// Colours are hex RGB; "FF0000" gives 0xFF0000.
			cursorColor = Integer.parseInt(s, 16);
		}

		s = (String) param.get("ec"); // Error color
		if (s != null) {
			errorColor = Integer.parseInt(s, 16);
		}

		s = (String) param.get("ac"); // Arrow color
		if (s != null) {
			arrowColor = Integer.parseInt(s, 16);
		}

		s = (String) param.get("bc"); // Blink color
		if (s != null) {
			blinkColor = Integer.parseInt(s, 16);
		}

		s = (String) param.get("gameOver");
		if (s != null) {
			// Only the presence of "gameOver" counts, and nothing in this class sets the flag back
			// to false.
			isGameOver = true;
		}
	}

	private void handleTurnMessage(Hashtable param, byte[] binData) {
		String s = (String) param.get("to");
		// Absolute deadline from "to" in tenths of a second; 300 gives 30 s from now. Without
		// "to", timeout is 0, which means no limit and turns off the countdown in tick.
		timeout = s == null ? 0 : (System.currentTimeMillis() + Integer.parseInt(s) * 100);

		// A non-null turnMatrix marks that it is the player's turn and enables input.
		turnMatrix = binData;

		s = (String) param.get("min");
		minSteps = s == null ? 1 : Integer.parseInt(s);
		s = (String) param.get("max");
		maxSteps = s == null ? 1 : Integer.parseInt(s);
		step = 0;
		lastSecs = 5;

		s = (String) param.get("tt");
		if (s != null) {
			tokenTable = Integer.parseInt(s);
			s = (String) param.get("ti");
			tokenId = s == null ? 0 : Integer.parseInt(s);
		} else {
			tokenTable = -1;
		}

		// Room for maxSteps (x, y) byte pairs; step restarts at zero on every turn.
		turn = new byte[maxSteps * 2];
	}

	private void handleFieldMessage(Hashtable param, byte[] binData) {
		// Field updates need the board from a prior 'g' message, and at least the four header
		// bytes: x, y, width and height of the region.
		if (matrix != null && binData != null && binData.length >= 4) {
			int aoiX = binData[0];
			int aoiY = binData[1];
			int aoiW = binData[2];
			int aoiH = binData[3];

			int end = aoiW * aoiH;
			int pos = 0;
			int rpos = 4;
			while (pos < end && rpos < binData.length) {
				int rl = 1;
				int v = binData[rpos++];
				// -128 is an escape followed by a value and a repeat count. Region 2x2 with data
				// 5, -128, 0, 3 sets the first cell to 5 and the next three to 0. A truncated
				// escape ends decoding.
				if (v == -128) {
					if (rpos + 1 >= binData.length) {
						break;
					}
					v = binData[rpos++];
					rl = binData[rpos++];
				}
				for (int i = 0; i < rl; i++) {
					int dx = pos % aoiW;
					int dy = pos / aoiW;
					int tx = dx + aoiX;
					int ty = dy + aoiY;
					// Cells that fall off the board are skipped but still use up a position in the
					// region.
					if (tx >= 0 && ty >= 0 && tx < matrixWidth && ty < matrixHeight) {
						matrix[tx + ty * matrixWidth] = (byte) v;
					}
					pos++;
				}
			}
		}

		// Makes tick repaint, so the next paint can find out whether new cells carry animations.
		animationActive = true;

		// Softkey labels and URLs are replaced on every field message; a missing key clears them.
		lskLabel = (String) param.get("lskLabel");
		lskUrl = (String) param.get("lskUrl");
		rskLabel = (String) param.get("rskLabel");
		rskUrl = (String) param.get("rskUrl");

		if (lskUrl != null || rskUrl != null) {
			// A softkey URL ends the turn input.
			turnMatrix = null;
		}

		if ("true".equals(param.get("setDisplay"))) {
			Joca.getKDisplay().setCurrent(this);
		}
	}

	private void handleResourceMessage(String address, Hashtable param, byte[] binData) {
		int index = Integer.parseInt(address);
		String mimeType = (String) param.get("type");
		mimeTypes[index] = mimeType;
		// The address must be an index from 0 to 31. Image types are decoded here once; everything
		// else is kept as raw bytes for playSound.
		resources[index] = mimeType.startsWith("image") ? Image.createImage(binData, 0, binData.length) : binData;
	}

	private void handleAnimationMessage(Hashtable param, byte[] binData) {
		// Replaces the whole table that negative cell values point into.
		animations = binData;
		String animFactorParam = (String) param.get("af");
		if (animFactorParam != null) {
			animationFactor = Integer.parseInt(animFactorParam);
		}
	}

	private void handleGameMessage(Hashtable param, byte[] binData) throws Exception {
		// "w" and "h" are the number of sprite columns and rows in the sheet.
		spriteCols = Integer.parseInt((String) param.get("w"));
		spriteRows = Integer.parseInt((String) param.get("h"));

		String resource = (String) param.get("_cache_name");
		String tag = (String) param.get("tag");
		if (binData != null && binData.length > 0) {
			sprites = KImageUtil.create(binData, null);
			// A new sheet with a cache name and tag is stored in ObjectCache, and a 'N' message
			// reports that path and tag back. Without data, the sheet is loaded from the cache by
			// name and tag.
			if (tag != null && resource != null) { //in meiner cache
				ObjectCache.store(resource, "image", binData, sprites, tag);
				Hashtable map = new Hashtable();
				map.put("cache-count", "1");
				map.put("cache-path-0", resource);
				map.put("cache-date-0", tag);
				Joca.comHandler.sendMessage('N', "", map, null, true);
			}
		} else {
			sprites = KImageUtil.wrap(ObjectCache.getObject(resource, tag));
		}

		// Cell size is the sheet size divided by the grid: a 96x64 sheet with w=6, h=4 gives 16x16
		// cells.
		cellHeight = sprites.getHeight() / spriteRows;
		cellWidth = sprites.getWidth() / spriteCols;
		matrixWidth = Integer.parseInt((String) param.get("fw"));
		matrixHeight = Integer.parseInt((String) param.get("fh"));
		// A new board starts with every cell 0, which is empty.
		matrix = new byte[matrixWidth * matrixHeight];

		// Only the upper bounds are reset to the board edge; minX and minY keep their earlier
		// values.
		maxX = matrixWidth - 1;
		maxY = matrixHeight - 1;

		for (Enumeration e = param.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			if (key.startsWith("msg")) {
				String strIndex = key.substring(3);
				msgs[Integer.parseInt(strIndex)] = (String) param.get(key);
			}
		}


	}

//| SOFTKEYS |


	void setRsk(String label) {
		// The command is kept if the label is unchanged; otherwise it is replaced. A null or empty
		// label only removes it.
		if (rsk != null) {
			if (rsk.getLabel().equals(label)) return;
			removeCommand(rsk);
			rsk = null;
		}
		if (label != null && !label.equals("")) {
			rsk = new Command(label, Command.OK, 0);
			addCommand(rsk);
		}
	}

	void setLsk(String label) {
		if (lsk != null) {
			if (lsk.getLabel().equals(label)) return;
			removeCommand(lsk);
			lsk = null;
		}
		if (label != null && !label.equals("")) {
			lsk = new Command(label, Command.CANCEL, 0);
			addCommand(lsk);
		}
	}

	private void updateSoftkeys() {
		// Outside the player's turn, during a submit or after game over, the server's own softkeys
		// are shown, with give-up as the left fallback.
		if (turnMatrix == null || submittingTurn || isGameOver) {
			if (lskLabel != null) {
				setLsk(lskLabel);
			} else {
				setLsk(giveUpLabel);
			}
			setRsk(rskLabel);
		} else if (tokenTable != -1) {
			setLsk(giveUpLabel);
			// With a single token the right key sends; with more tokens it cycles through them.
			setRsk(turnMatrix[tokenTable] == 1 ? sendLabel : changeLabel);
		} else {
			setLsk(step > 0 ? backLabel : giveUpLabel);
			// Back appears after the first step; Send appears once minSteps steps are chosen,
			// otherwise the server trigger label, and a null label removes the key.
			setRsk(step >= minSteps ? sendLabel : serverTrigger_RskLabel);
		}
	}

	//| TIME |

	protected void tick() {
		boolean submittingTurnLocal;
		synchronized (submittingTurnLockObj) {
			submittingTurnLocal = submittingTurn;
		}
		// Keeps repainting while something blinks or animates; paint updates animationActive.
		if (submittingTurnLocal || animationActive) {
			repaint();
		}

		if (timeout <= 0 || turnMatrix == null || submittingTurnLocal || isGamePaused()) {
			return;
		}
		long remaining = Math.max(0L, timeout - System.currentTimeMillis());
		long secs = remaining / 1000;

		// Plays the countdown sound once per second, from lastSecs down.
		if (secs == lastSecs && countdownSound != -1) {
			lastSecs--;
			try {
				Joca.getInstance().playSound("game.countdownSound", (byte[]) resources[countdownSound],
						mimeTypes[countdownSound]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (remaining == 0) {
			// At the deadline the turn is sent automatically, and the next ticks return early
			// because submittingTurn is then set.
			sendTurn();
		}
		// Title shows the whole seconds left, e.g. "Title 12".
		setTitle(plainTitle + " " + remaining / 1000);
	}


	//| COMMAND ACTION |


	public void onCommandAction(Command command, Object source) {
		String cmdLabel = command.getLabel();
		// Commands are matched by label text in this order, so when two labels are equal the
		// earlier branch wins.
		if (serverTrigger_RskLabel != null && cmdLabel.equals(serverTrigger_RskLabel)) {
			sendTriggerCode("rsk");
		} else if (cmdLabel.equals(giveUpLabel)) { // give up
			turnMatrix = null;
			Joca.comHandler.sendMessage('x', "", null, null, true);
		} else if (cmdLabel.equals(backLabel)) { // back
			if (step > 0) {
				step--;
				focusX = turn[step * 2];
				focusY = turn[step * 2 + 1];
				updateSoftkeys();
				repaint();
			}
		} else if (cmdLabel.equals(changeLabel)) { // change
			// Changing the token keeps the footprint centred: going from a 3-wide to a 1-wide
			// token moves focusX by 3/2 - 1/2 = 1, and the result is then clamped to the bounds.
			int w = turnMatrix[tokenTable + tokenId * 3 + 1];
			int h = turnMatrix[tokenTable + tokenId * 3 + 2];

			tokenId++;
			if (tokenId >= turnMatrix[tokenTable]) {
				tokenId = 0;
			}

			int w2 = turnMatrix[tokenTable + tokenId * 3 + 1];
			int h2 = turnMatrix[tokenTable + tokenId * 3 + 2];

			focusX += w / 2 - w2 / 2;
			focusY += h / 2 - h2 / 2;

			if (focusX + w2 - 1 > maxX) {
				focusX = maxX - w2 + 1;
			} else if (focusX < minX) {
				focusX = minX;
			}

			if (focusY + h2 - 1 > maxY) {
				focusY = maxY - h2 + 1;
			} else if (focusY < minY) {
				focusY = minY;
			}
			repaint();
		} else if (cmdLabel.equals(sendLabel) && tokenTable == -1) { // Senden: the marks made so far
			sendTurn();
			updateSoftkeys();
		} else if (cmdLabel.equals(sendLabel)) { // a single token: place it
			// In token mode, Send places the current token as if the fire key had been pressed.
			keyPressed(Canvas.FIRE);
		} else if (cmdLabel.equals(lskLabel)) {
			Joca.gotoUrl(lskUrl, false);
		} else if (cmdLabel.equals(rskLabel)) {
			Joca.gotoUrl(rskUrl, false);
		}
	}

	private void sendTriggerCode(String keyCode) {
		// Shares the submit flag with sendTurn, so only one turn or trigger is pending at a time
		// until the server answers.
		if (beginSubmit()) return;
		Hashtable props = new Hashtable();
		props.put("keyCode", keyCode);
		Joca.comHandler.sendMessage('k', "", props, null, true);
	}

	private boolean isGamePaused() {
		return gamePaused;
	}

	private void setGamePaused(boolean gamePaused) {
		this.gamePaused = gamePaused;
	}


	//| MISC |
	public boolean isPopupAllowed(int bitmask) {
		if ((bitmask & 1) != 0) return true;
		return super.isPopupAllowed(bitmask);
	}

	public boolean isPageAllowed(int pageTypeBitmask) {
		return (pageTypeBitmask & 3) != 0;
	}

	public void pointerReleased(int x, int y) {
		if (isUserInputDisabled()) return;

		int width = getContentAreaWidth();
		int height = getContentAreaHeight();

		int x0 = (width - matrixWidth * cellWidth) >> 1;
		// getY0 moves the board origin to the top of the content area, so taps map to the same
		// cells that paint draws.
		int y0 = ((height - matrixHeight * cellHeight) >> 1) + getY0();

		if (x < x0 || x > width + x0 || y < y0 || y > height + y0) {
			return;
		}

		// Pixel to cell: with x0=8 and 16-pixel cells, a tap at x=45 gives cell (45-8)/16 = 2,
		// which is then clipped to minX..maxX.
		int fieldX = Tools.clipRange((x - x0) / cellWidth, minX, maxX);
		int fieldY = Tools.clipRange((y - y0) / cellHeight, minY, maxY);

		// Tapping the focused cell confirms it like the fire key; tapping another cell only moves
		// the cursor.
		if (fieldX == focusX && fieldY == focusY) {
			handleFireKey();
		} else {
			focusX = fieldX;
			focusY = fieldY;
			repaint();
		}
	}


}//class Game
