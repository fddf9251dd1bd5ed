/*
 * Wrapper giving a drawable LCDUI Image and its pixel size.
 */
package kui;

import javax.microedition.lcdui.Image;

public interface KImage {
	
	
	Image getImage();
	
	
	int getWidth();
	
	int getHeight();
	
}
