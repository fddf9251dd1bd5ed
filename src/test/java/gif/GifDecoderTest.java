/*
 * Builds a two-frame animated GIF byte by byte and checks what GifDecoder reads from it: frame
 * count, loop count, delays and every pixel. w appends raw bytes to gif, lzw compresses colour
 * indices into one image data block, and code packs the bits; acc, bits, size and next are the
 * encoder state shared by lzw and code.
 */
package gif;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

public class GifDecoderTest {

	private final ByteArrayOutputStream gif = new ByteArrayOutputStream();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private int acc, bits, size, next;

	/** Image.createRGBImage needs a device: MicroEmulator's default one with Headless' context. */
	@BeforeClass
	public static void device() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Field context = Headless.class.getDeclaredField("context");
		context.setAccessible(true);
		J2SEDevice device = new J2SEDevice();
		device.init((EmulatorContext) context.get(new Headless()));
		DeviceFactory.setDevice(device);
	}

	@Test
	public void decodesAnimation() {
		w('G', 'I', 'F', '8', '9', 'a', 4, 0, 4, 0, 0x81, 0, 0);	// 4x4, 4 global colours
		w(255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 255);	// red, green, blue, white
		w(0x21, 0xFF, 11);
		for (char c : "NETSCAPE2.0".toCharArray()) {
			w(c);
		}
		w(3, 1, 3, 0, 0);	// 3 repeats: 4 cycles
		// 10 and 25 below are hundredths of a second, hence the 100 and 250 ms asserted.
		w(0x21, 0xF9, 4, 0x05, 10, 0, 3, 0);	// 100 ms, keep, white transparent
		w(0x2C, 0, 0, 0, 0, 4, 0, 4, 0, 0);
		lzw(0, 0, 0, 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 3, 3);
		w(0x21, 0xF9, 4, 0, 25, 0, 0, 0);	// 250 ms
		// 2x4 at (1,0), interlaced, local colours yellow, cyan, magenta, black
		w(0x2C, 1, 0, 0, 0, 2, 0, 4, 0, 0xC1, 255, 255, 0, 0, 255, 255, 255, 0, 255, 0, 0, 0);
		// Rows are sent in interlaced order, so the decoder must move rows 2 and 1 back into
		// place.
		lzw(0, 0, 2, 2, 1, 1, 3, 3);	// rows 0, 2, 1, 3
		w(0x3B);

		GifFrames frames = new GifDecoder().read(new ByteArrayInputStream(gif.toByteArray()));
		assertEquals(2, frames.frameCount);
		assertEquals(4, frames.loopCount);
		assertEquals(100, ((GifFrames.GifFrame) frames.frames.elementAt(0)).delay);
		assertEquals(250, ((GifFrames.GifFrame) frames.frames.elementAt(1)).delay);
		// Index 3 pixels of the first frame are transparent and expected as 0.
		assertRows(frames, 0, new int[] {
			0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000,
			0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFF00FF00,
			0xFF00FF00, 0xFF0000FF, 0xFF0000FF, 0,
			0, 0, 0, 0 });
		// The first frame is kept, with columns 1 and 2 replaced by local colours; frame two has
		// no transparent index, so its black is opaque.
		assertRows(frames, 1, new int[] {
			0xFFFF0000, 0xFFFFFF00, 0xFFFFFF00, 0xFFFF0000,
			0xFFFF0000, 0xFF00FFFF, 0xFF00FFFF, 0xFF00FF00,
			0xFF00FF00, 0xFFFF00FF, 0xFFFF00FF, 0,
			0, 0xFF000000, 0xFF000000, 0 });
	}

	private void assertRows(GifFrames frames, int n, int[] expected) {
		int[] argb = new int[16];
		frames.getFrame(n).getRGB(argb, 0, 4, 0, 0, 4, 4);
		for (int i = 0; i < 16; i++) {
			// a transparent pixel only needs alpha 0
			assertEquals("frame " + n + " pixel " + i, expected[i], expected[i] == 0 ? argb[i] >>> 24 : argb[i]);
		}
	}

	private void w(int... bytes) {
		for (int b : bytes) {
			gif.write(b);
		}
	}

	/** Writes the indices as GIF image data, LZW with minimum code size 2. */
	private void lzw(int... indices) {
		Map<Integer, Integer> table = new HashMap<>();
		data.reset();
		acc = bits = 0;
		// Minimum code size 2: clear code 4, end code 5, first free entry 6, and codes start 3
		// bits wide.
		size = 3;
		next = 6;
		code(4);	// clear
		int prefix = indices[0];
		for (int i = 1; i < indices.length; i++) {
			// Key of prefix code and next index; a known pair extends the current string.
			Integer known = table.get(prefix << 8 | indices[i]);
			if (known != null) {
				prefix = known;
			} else {
				code(prefix);
				table.put(prefix << 8 | indices[i], next++);
				prefix = indices[i];
			}
		}
		code(prefix);
		code(5);	// end
		if (bits > 0) {
			data.write(acc);
		}
		// Minimum code size, then all data as one length-prefixed sub-block; 0 ends the blocks.
		w(2, data.size());
		gif.write(data.toByteArray(), 0, data.size());
		w(0);
	}

	private void code(int code) {
		// Codes are packed from the low bits up, and full bytes leave from the bottom of acc.
		acc |= code << bits;
		for (bits += size; bits >= 8; bits -= 8) {
			data.write(acc);
			acc >>>= 8;
		}
		// the decoder adds its entries one code later, so the width grows one code later too
		if (next == 1 << size && size < 12) {
			size++;
		}
	}
}
