package kui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KImageUtil {
	
	
	protected static final byte[] HEADER_GIF87A= {
		0x47, 0x49, 0x46, 0x38, 0x37, 0x61
	};
	protected static final byte[] HEADER_GIF89A= {
		0x47, 0x49, 0x46, 0x38, 0x39, 0x61
	};
	
	/**
	 * Data with either GIF signature goes to the animated decoder, and everything else to the
	 * platform decoder. imageType is not consulted.
	 */
	public static KImage create(final byte[] pData, final String imageType) throws Exception {
		if (checkHeaderMatch(pData, HEADER_GIF87A) || checkHeaderMatch(pData, HEADER_GIF89A)) {
			return new KImageGifImpl(pData);
		} else {
			return new KImageNativeImpl(Image.createImage(pData, 0, pData.length));
		}
	}
	
	/**
	 * Returns true if the image has the given header
	 *
	 * @param pImage The image byte data
	 * @param pHeader The header as a byte array
	 * @return true if the image has the given header, false otherwise
	 */
	private static boolean checkHeaderMatch(byte[] pImage, byte[] pHeader) {
		// Data shorter than the header never matches.
		if (pImage.length < pHeader.length) {
			return false;
		} else {
			for (int i=0; i<pHeader.length; i++) {
				if (pImage[i] != pHeader[i]) {
					return false;
				}
			}
			return true;
		}
	}
	
	public static KImage loadLocalImage(final String localImagePath, final String maxWidth) {
		final String path= localImagePath.substring("/client".length(), localImagePath.indexOf('?'));
		final KImage img= createImage(path);
		if (img == null) {
			return null;
		}
		return scaleImage(img, maxWidth);
	}
	
	/**
	 *
	 * @param fileName the path and filename of the resource to be loaded
	 * @return the newly-created immutable image, or <code>null</code> if it cannot be loaded
	 */
	public static KImage createImage(String fileName) {
		try {
			// A leading slash makes the resource name absolute. Any failure, including an empty
			// name, yields null.
			return wrap(Image.createImage((fileName.charAt(0) == '/' ? fileName : "/"+fileName)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static KImage wrap(final Object img) {
		if (img == null) {
			return null;
		}
		// Anything other than a KImage or an Image throws ClassCastException.
		return (img instanceof KImage) ? (KImage) img : new KImageNativeImpl((Image) img);
	}
	
	/**
	 * Nearest-neighbour scaling in two passes. A GIF yields only its current frame, no longer
	 * animated.
	 */
	private static KImage scaleImage(final KImage img, final String maxWidth) {
		final int width= img.getWidth();
		final int height= img.getHeight();
		
		// For example, content width 200 and "50" give 100.
		final int newWidth= KDisplay.contentWidth * Integer.parseInt(maxWidth) / 100;
		// Keeps the aspect ratio with three-digit fixed point. For example, 100 wide from 400x300
		// gives 100000/400*300/1000 = 75.
		final int newHeight= newWidth*1000/width*height/1000;
		// scale horizontally, one column at a time (16.16 fixed point)
		Image temp_img = Image.createImage(newWidth, height);
		Graphics g = temp_img.getGraphics();
		int scaling_m = (width << 16) / newWidth;
		// Starting half a step in samples source centres. Scaling 400 down to 100 takes columns 2,
		// 6, 10 and so on.
		int scaling_i = scaling_m / 2;
		for (int i = 0; i < newWidth; i++){
			g.setClip(i, 0, 1, height);
			// Shifts the image so the sampled source column lands under the one-column clip.
			g.drawImage(img.getImage(), i - (scaling_i >> 16), 0, Graphics.TOP|Graphics.LEFT);
			scaling_i += scaling_m;
		}
		// then vertically, one row at a time
		Image scaledImage = Image.createImage(newWidth, newHeight);
		g = scaledImage.getGraphics();
		scaling_m = (height << 16) / newHeight;
		scaling_i = scaling_m / 2;
		for (int i = 0; i < newHeight; i++){
			g.setClip(0, i, newWidth, 1);
			g.drawImage(temp_img, 0, i - (scaling_i >> 16), Graphics.TOP|Graphics.LEFT);
			scaling_i += scaling_m;
		}
		return new KImageNativeImpl(scaledImage);
	}
	
	
	private KImageUtil() {
	}
	
}
