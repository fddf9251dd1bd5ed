/*
 * Decodes GIF bytes into frames once, and on each getImage call returns the frame for the time
 * elapsed since construction, looping every full cycle.
 */
package kui;

import gif.GifDecoder;
import gif.GifFrames;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

public class KImageGifImpl implements KImage {
	
	private final GifFrames gifFrames;
	
	private long timestamp;
	
	private int cycleDelay;
	
	public KImageGifImpl(byte[] image) {
		if (image == null) {
			throw new IllegalArgumentException("image can not be null");
		}
		GifDecoder gifDecoder = new GifDecoder();
		gifFrames = gifDecoder.read(new ByteArrayInputStream(image));
		cycleDelay = gifFrames.getFullCycleDelay();
		timestamp = System.currentTimeMillis();
	}
	
	public Image getImage() {
		// The +1 keeps the modulus nonzero when the delay is zero; a cycle of 300 with 1000 ms
		// elapsed gives index 97.
		final long timeIndex= (System.currentTimeMillis()-timestamp) % (cycleDelay+1);
		return gifFrames.getFrameByTimeIndex(timeIndex);
	}
	
	public int getWidth() {
		return gifFrames.getImage().getWidth();
	}
	
	public int getHeight() {
		return gifFrames.getImage().getHeight();
	}
	
}
