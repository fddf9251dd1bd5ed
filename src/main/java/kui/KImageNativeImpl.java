/*
 * Adapts an lcdui Image to KImage, giving its size and the Image itself for drawing.
 */
package kui;

import javax.microedition.lcdui.Image;

public class KImageNativeImpl implements KImage {

	private final Image image;

	public KImageNativeImpl(Image image) {
		this.image= image;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		return image.getWidth();
	}

	public int getHeight() {
		return image.getHeight();
	}

}
