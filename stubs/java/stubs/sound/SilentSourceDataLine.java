/*
 * Stand-in for the sound device this machine lacks: a SourceDataLine (the JDK's software MIDI
 * synthesizer writes to one) that discards what is written at the pace the audio would play,
 * taking at most one buffer ahead, and says on stderr when it closes what it was given.
 */
package stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.SourceDataLine;

class SilentSourceDataLine extends SilentLine implements SourceDataLine {

	private int bufferSize;
	/** Bytes written since open. */
	private long written;
	/** Nanoseconds of written audio not yet played, as of mark. */
	private long queued;
	/** System.nanoTime() when queued was set; the queue drains from then while running. */
	private long mark;

	SilentSourceDataLine(Line.Info info) {
		super(info);
	}

	public void open(AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat format, int bufferSize) {
		synchronized (this) {
			if (open) {
				throw new IllegalStateException("line already open");
			}
			this.format = format;
			int frameSize = frameSize();
			if (bufferSize <= 0) {
				// half a second
				bufferSize = frameSize * Math.max(1, (int) (format.getFrameRate() / 2));
			}
			this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
			written = 0;
			setQueued(0);
			open = true;
		}
		fire(LineEvent.Type.OPEN);
	}

	void closing() {
		System.err.println("silent SourceDataLine: " + format + ", " + written + " bytes, "
				+ nanos(written / frameSize()) / 1000000 + " ms");
	}

	private long queued() {
		if (!running) {
			return queued;
		}
		return Math.max(0, queued - (System.nanoTime() - mark));
	}

	private void setQueued(long nanos) {
		queued = nanos;
		mark = System.nanoTime();
	}

	/** Waits up to nanos while running; while stopped, until start, flush or close. */
	private void waitFor(long nanos) throws InterruptedException {
		if (running) {
			wait(nanos / 1000000 + 1);
		} else {
			wait();
		}
	}

	public synchronized int write(byte[] b, int off, int len) {
		if (len % frameSize() != 0) {
			throw new IllegalArgumentException(len + " bytes is not a whole number of frames");
		}
		if (!open) {
			return 0;
		}
		setQueued(queued() + nanos(len / frameSize()));
		written += len;
		long ahead = nanos(bufferSize / frameSize());
		try {
			while (open && queued() > ahead) {
				waitFor(queued() - ahead);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return len;
	}

	public synchronized void drain() {
		try {
			while (open && queued() > 0) {
				waitFor(queued());
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void flush() {
		setQueued(0);
		notifyAll();
	}

	public void start() {
		synchronized (this) {
			if (!open || running) {
				return;
			}
			mark = System.nanoTime();
			running = true;
			notifyAll();
		}
		fire(LineEvent.Type.START);
	}

	public void stop() {
		synchronized (this) {
			if (!running) {
				return;
			}
			setQueued(queued());
			running = false;
			notifyAll();
		}
		fire(LineEvent.Type.STOP);
	}

	public synchronized long getLongFramePosition() {
		return written / frameSize() - frames(queued());
	}

	public synchronized int getBufferSize() {
		return bufferSize;
	}

	public synchronized int available() {
		long free = bufferSize - frames(queued()) * frameSize();
		return (int) Math.max(0, Math.min(bufferSize, free));
	}
}
