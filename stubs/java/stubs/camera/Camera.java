/*
 * Stand-in for the phone's camera: the player javax.microedition.media.Manager (the stand-in) hands
 * out for a "capture://" locator, and its VideoControl. This machine has no camera, so each
 * snapshot is a frame drawn here (moving stripes, the time and a count of the snapshots), encoded
 * with javax.imageio in the format asked for. The direct video shows nothing: the viewfinder stays
 * the form it is placed on.
 */
package stubs.camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;

public class Camera implements Player, VideoControl {

	/** The size of the frames the camera takes. */
	private static final int WIDTH = 320, HEIGHT = 240;

	private final String locator;
	private final Vector listeners = new Vector();
	private int state = UNREALIZED;
	private int snapshots;
	private int displayWidth = WIDTH, displayHeight = HEIGHT;

	public Camera(String locator) {
		this.locator = locator;
	}

	public void realize() {
		// Here a closed camera stays closed and raises no error, while a JSR-135 Player throws
		// IllegalStateException from realize, prefetch and start once it is closed.
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			update(PlayerListener.STARTED);
		}
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
			update(PlayerListener.STOPPED);
		}
	}

	public void deallocate() {
		stop();
		if (state == PREFETCHED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			update(PlayerListener.CLOSED);
			MIDletBridge.removeMediaPlayer(this);
		}
	}

	public long setMediaTime(long now) {
		// The time asked for is ignored and 0 comes back, where a JSR-135 Player moves to that
		// time or throws MediaException.
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/x-capture";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	private void update(String event) {
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
		}
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		// Only the short name matches here; a JSR-135 Player also accepts the fully qualified
		// javax.microedition.media.control.VideoControl.
		return "VideoControl".equals(type) ? this : null;
	}

	// VideoControl

	public Object initDisplayMode(int mode, Object arg) {
		// Null for every mode here, while a JSR-135 VideoControl in USE_GUI_PRIMITIVE mode returns
		// the GUI object that shows the video.
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
		displayWidth = width;
		displayHeight = height;
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
	}

	public int getSourceWidth() {
		return WIDTH;
	}

	public int getSourceHeight() {
		return HEIGHT;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	/**
	 * imageType as JSR-135 writes it ("encoding=jpeg", "encoding=png&width=..") or a plain name or
	 * MIME type ("jpeg", "image/png"); null or a format javax.imageio can't write gives PNG.
	 */
	public byte[] getSnapshot(String imageType) throws MediaException {
		String format = imageType == null ? "png" : imageType;
		format = format.substring(Math.max(format.indexOf('='), format.indexOf('/')) + 1);
		if (format.indexOf('&') != -1) {
			format = format.substring(0, format.indexOf('&'));
		}
		if (!ImageIO.getImageWritersByFormatName(format).hasNext()) {
			format = "png";
		}
		long now = System.currentTimeMillis();
		BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = frame.createGraphics();
		int shift = (int) (now / 40 % 40);
		for (int x = -40; x < WIDTH + HEIGHT; x += 20) {
			g.setColor(x / 20 % 2 == 0 ? new Color(40, 90, 160) : new Color(230, 170, 40));
			g.fillPolygon(new int[] { x + shift, x + shift + 20, x + shift + 20 - HEIGHT, x + shift - HEIGHT },
					new int[] { 0, 0, HEIGHT, HEIGHT }, 4);
		}
		g.setColor(Color.WHITE);
		g.fillRect(20, HEIGHT / 2 - 30, WIDTH - 40, 60);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
		g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date(now)), 30, HEIGHT / 2 - 5);
		g.drawString("snapshot " + ++snapshots + " of " + locator, 30, HEIGHT / 2 + 20);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(frame, format, out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}
}
