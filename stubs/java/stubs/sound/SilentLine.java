/*
 * Stand-in for the sound device this machine lacks: what SilentClip and SilentSourceDataLine share,
 * the open and running state, the audio clock (frames to nanoseconds by the format's frame rate)
 * and the LineEvents, delivered on one event thread as Java Sound's own lines deliver them.
 */
package stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class SilentLine implements DataLine {

	private static final Executor EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "silent sound events");
			t.setDaemon(true);
			return t;
		}
	});

	private final Line.Info info;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();

	AudioFormat format;
	boolean open;
	boolean running;

	SilentLine(Line.Info info) {
		this.info = info;
	}

	/** Called by close while the line is still open. */
	void closing() {
	}

	long nanos(long frames) {
		float rate = format.getFrameRate();
		return rate > 0 ? (long) (frames * 1e9 / rate) : 0;
	}

	long frames(long nanos) {
		float rate = format.getFrameRate();
		return rate > 0 ? (long) (nanos * (double) rate / 1e9) : 0;
	}

	int frameSize() {
		return Math.max(1, format.getFrameSize());
	}

	void fire(LineEvent.Type type) {
		final LineEvent event = new LineEvent(this, type, getLongFramePosition());
		EVENTS.execute(new Runnable() {
			public void run() {
				for (LineListener listener : listeners) {
					listener.update(event);
				}
			}
		});
	}

	public void open() throws LineUnavailableException {
		// A Java Sound DataLine opens here with its default format; this stub has none, so it
		// always throws.
		throw new LineUnavailableException("open the line with a format");
	}

	public void close() {
		synchronized (this) {
			if (!open) {
				return;
			}
			stop();
			closing();
			open = false;
			notifyAll();
		}
		fire(LineEvent.Type.CLOSE);
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isActive() {
		return running;
	}

	public synchronized AudioFormat getFormat() {
		return format;
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getMicrosecondPosition() {
		return nanos(getLongFramePosition()) / 1000;
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("no controls");
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}
}
