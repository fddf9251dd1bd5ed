/*
 * Holds GIF frames, each an Image with a delay, and picks a frame by position or by time elapsed
 * within one animation cycle. The first frameCount elements of frames are read as GifFrame.
 */
package gif;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class GifFrames {
    protected Vector frames;
    protected int frameCount;
    protected int loopCount = 1;    // NS2.0 loop extension, number of entire animation cycles, 0 - infinite

    /**
     * Walks the delays, subtracting each from the time. For example, with delays 10 and 20, time
     * 25 passes the first frame and leaves 15, so the second frame is returned. Past the full
     * cycle it returns null.
     */
    public Image getFrameByTimeIndex( long timeIndex) {
	long delta = timeIndex;
	for (int n=0; n < frameCount; n++) {
	    GifFrame gifFrame = (GifFrame)(frames.elementAt(n));
	    int curDelay = gifFrame.delay;
	    if (delta <= curDelay){
		return gifFrame.image;
	    }
	    delta -= curDelay;
	}
	return null;
    }

    public int getFullCycleDelay() {
	int fullDelay = 0;
	for (int n=0; n < frameCount; n++) {
	    fullDelay += ((GifFrame)(frames.elementAt(n))).delay;
	}
	return fullDelay ;
    }


    /**
     * Returns null for an index outside 0 to frameCount - 1.
     */
    public Image getFrame(int n) {
    	Image im = null;
    	if (n>=0 && n<frameCount){
    	    im = ((GifFrame)(frames.elementAt(n))).image;
    	}
	return im;
    }

    public Image getImage(){
	return getFrame(0);
    }

    static class GifFrame {
	public GifFrame(Image image, int del) {
	    this.image = image;
	    this.delay = del;
	}
	public Image image;
	public int delay;
    }


}
