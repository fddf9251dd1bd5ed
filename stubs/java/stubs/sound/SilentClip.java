/*
 * Stand-in for the sound device this machine lacks: a Clip that reads and discards its audio,
 * says on stderr what it was given, and once started runs as long as the audio lasts (frame count
 * over frame rate), then stops with a STOP LineEvent as a sounding Clip does.
 */
package stubs.sound;

import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;

class SilentClip extends SilentLine implements Clip {

	private long frameLength;
	/** Frame position while stopped; while running, the position the run started from. */
	private long position;
	/** System.nanoTime() when the run started from position. */
	private long startedAt;
	/** Passes still to play after this one; LOOP_CONTINUOUSLY for ever. */
	private int loops;
	/** The thread that ends the run; null while stopped. */
	private Thread clock;

	SilentClip(Line.Info info) {
		super(info);
	}

	public void open(AudioInputStream stream) throws IOException {
		byte[] buffer = new byte[4096];
		long bytes = 0;
		for (int n; (n = stream.read(buffer)) != -1;) {
			bytes += n;
		}
		open(stream.getFormat(), bytes);
	}

	public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
		open(format, bufferSize);
	}

	private void open(AudioFormat format, long bytes) {
		synchronized (this) {
			if (open) {
				throw new IllegalStateException("clip already open");
			}
			this.format = format;
			frameLength = bytes / frameSize();
			position = 0;
			loops = 0;
			open = true;
			System.err.println("silent Clip: " + format + ", " + bytes + " bytes, "
					+ nanos(frameLength) / 1000000 + " ms");
		}
		fire(LineEvent.Type.OPEN);
	}

	public synchronized void start() {
		if (!open || running) {
			return;
		}
		running = true;
		startedAt = System.nanoTime();
		clock = new Thread("silent Clip") {
			public void run() {
				runClock(this);
			}
		};
		clock.setDaemon(true);
		clock.start();
		fire(LineEvent.Type.START);
	}

	private synchronized void runClock(Thread me) {
		while (clock == me) {
			long left = startedAt + nanos(frameLength - position) - System.nanoTime();
			if (left > 0) {
				try {
					wait(left / 1000000 + 1);
				} catch (InterruptedException e) {
					return;
				}
			} else if (loops != 0 && frameLength > 0) {
				if (loops != LOOP_CONTINUOUSLY) {
					loops--;
				}
				startedAt += nanos(frameLength - position);
				position = 0;
			} else {
				position = frameLength;
				running = false;
				clock = null;
				notifyAll();
				fire(LineEvent.Type.STOP);
			}
		}
	}

	public synchronized void stop() {
		if (!running) {
			return;
		}
		position = getLongFramePosition();
		running = false;
		clock = null;
		notifyAll();
		fire(LineEvent.Type.STOP);
	}

	public synchronized void drain() {
		try {
			while (running) {
				wait();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public void flush() {
		// a clip holds all its audio; there is no queue to drop
	}

	public synchronized long getLongFramePosition() {
		if (!running) {
			return position;
		}
		return Math.min(frameLength, position + frames(System.nanoTime() - startedAt));
	}

	public synchronized void setFramePosition(int frames) {
		position = Math.max(0, Math.min(frameLength, frames));
		startedAt = System.nanoTime();
		notifyAll();
	}

	public void setMicrosecondPosition(long microseconds) {
		setFramePosition((int) frames(microseconds * 1000));
	}

	/**
	 * Neither point is checked here, unlike a Java Sound Clip, which throws
	 * IllegalArgumentException for points outside the clip.
	 */
	public void setLoopPoints(int start, int end) {
		// loops always run over the whole clip
	}

	public synchronized void loop(int count) {
		loops = count;
		start();
	}

	public synchronized int getFrameLength() {
		return (int) frameLength;
	}

	public synchronized long getMicrosecondLength() {
		return nanos(frameLength) / 1000;
	}

	public synchronized int getBufferSize() {
		return (int) (frameLength * frameSize());
	}

	public int available() {
		return 0;
	}
}
