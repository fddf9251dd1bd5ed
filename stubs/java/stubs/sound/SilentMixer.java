/*
 * Stand-in for the sound device this machine lacks: a mixer with any number of Clips and
 * SourceDataLines of any format, which take as long as their audio lasts and play nothing.
 */
package stubs.sound;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

public class SilentMixer implements Mixer {

	static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs",
			"accepts and discards audio in real time", "1.0") {
	};

	static final SilentMixer INSTANCE = new SilentMixer();

	private static final Line.Info CLIP = new Line.Info(Clip.class);
	private static final Line.Info SOURCE_DATA_LINE = new Line.Info(SourceDataLine.class);

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { CLIP, SOURCE_DATA_LINE };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		if (CLIP.matches(info)) {
			return new Line.Info[] { CLIP };
		}
		if (SOURCE_DATA_LINE.matches(info)) {
			return new Line.Info[] { SOURCE_DATA_LINE };
		}
		return new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info info) {
		return CLIP.matches(info) || SOURCE_DATA_LINE.matches(info);
	}

	public Line getLine(Line.Info info) {
		if (CLIP.matches(info)) {
			return new SilentClip(CLIP);
		}
		if (SOURCE_DATA_LINE.matches(info)) {
			return new SilentSourceDataLine(SOURCE_DATA_LINE);
		}
		throw new IllegalArgumentException("not supported: " + info);
	}

	public int getMaxLines(Line.Info info) {
		return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
	}

	public Line[] getSourceLines() {
		// Always empty, even while lines from this mixer are open; a Java Sound Mixer lists its
		// open source lines.
		return new Line[0];
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	/**
	 * Open and close do nothing and isOpen is always true, where a Java Sound Mixer is closed
	 * until opened and tells its listeners of OPEN and CLOSE.
	 */
	public void open() {
	}

	public void close() {
	}

	public boolean isOpen() {
		return true;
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
	}

	public void removeLineListener(LineListener listener) {
	}
}
