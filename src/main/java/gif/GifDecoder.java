/*
 * Decodes a GIF stream into a GifFrames holding one full-screen Image per image descriptor. read
 * parses the header and global colour table, then dispatches on each block introducer.
 * readExtension stores graphic-control values in fields that only the next readImage uses.
 * readImage LZW-decodes through decodePixels and nextByte, draws onto the shared canvas, snapshots
 * it, then applies the disposal. An EOFException from read unwinds to read(InputStream), which
 * returns the frames gathered so far.
 */
package gif;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF87a/89a stream into GifFrames. Every frame is drawn onto an ARGB canvas of the
 * logical screen size, so each Image is the whole picture at that moment. The canvas starts
 * transparent and disposal method 2 clears to transparent, as browsers do.
 */
public class GifDecoder {

	/**
	 * Interlace pass k starts at row PASS_START[k] and advances PASS_STEP[k] rows, so 10 rows come
	 * in the order 0,8, 4, 2,6, 1,3,5,7,9.
	 */
	private static final int[] PASS_START = { 0, 4, 2, 1 };
	private static final int[] PASS_STEP = { 8, 8, 4, 2 };

	private InputStream in;
	private GifFrames result;
	private int width, height;
	private int[] gct;
	private int[] canvas;
	/**
	 * A sub-block's size byte is at most 255, so one sub-block always fits.
	 */
	private final byte[] block = new byte[256];
	/**
	 * decodePixels sets it and readImage reads it afterwards to decide whether sub-blocks remain
	 * to be skipped.
	 */
	private int left;	// bytes left in the current image data sub-block, -1 once the data ended

	// from the last graphic control extension, for the next image only
	private int delay, transIndex = -1, dispose;

	/**
	 * Reads the whole stream. A truncated or broken stream gives the frames decoded up to the
	 * fault, an image cut short is kept with the pixels it got.
	 */
	public GifFrames read(InputStream is) {
		in = is;
		result = new GifFrames();
		result.frames = new Vector();
		try {
			for (int i = 0; i < 6; i++) {
				read();	// "GIF87a" or "GIF89a"
			}
			width = readShort();
			height = readShort();
			int flags = read();
			read();	// background colour index, unused: the background is transparent
			read();	// pixel aspect ratio
			// Without a global table every index maps to 0, which is fully transparent, unless the
			// image brings a local table.
			gct = (flags & 0x80) != 0 ? readTable(flags) : new int[256];
			// Shared by all frames: each image is drawn over what earlier frames and their
			// disposals left.
			canvas = new int[width * height];
			while (true) {
				int code = read();
				if (code == 0x2C) {
					readImage();
				} else if (code == 0x21) {
					readExtension();
				} else {
					// Any byte other than the two introducers ends the loop, not only the trailer.
					break;	// 0x3B trailer
				}
			}
		} catch (IOException e) {
			// keep what was decoded
		}
		return result;
	}

	private void readExtension() throws IOException {
		int label = read();
		if (label == 0xF9) {	// graphic control
			readBlock();
			dispose = (block[0] >> 2) & 7;
			// The stored delay is in hundredths of a second, so bytes 0x05 0x00 give 50 ms.
			delay = ((block[1] & 0xFF) | (block[2] & 0xFF) << 8) * 10;
			// -1 matches no pixel, since indices are 0 to 255.
			transIndex = (block[0] & 1) != 0 ? block[3] & 0xFF : -1;
		} else if (label == 0xFF && "NETSCAPE2.0".equals(new String(block, 0, readBlock()))) {
			while (readBlock() > 0) {
				if (block[0] == 1) {	// repeats after the first cycle, 0 for ever
					int repeats = (block[1] & 0xFF) | (block[2] & 0xFF) << 8;
					// Stored as total plays: a repeat count of 2 gives 3, while 0 stays 0 for
					// endless looping.
					result.loopCount = repeats == 0 ? 0 : repeats + 1;
				}
			}
			return;	// readBlock returned the terminator
		}
		skipBlocks();
	}

	private void readImage() throws IOException {
		int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
		int flags = read();
		int[] table = (flags & 0x80) != 0 ? readTable(flags) : gct;
		int[] saved = null;
		// Disposal 3 restores the canvas as it was before this image, so the copy is taken before
		// drawing.
		if (dispose == 3) {
			saved = new int[canvas.length];
			System.arraycopy(canvas, 0, saved, 0, canvas.length);
		}
		byte[] pixels = new byte[iw * ih];
		int count = decodePixels(pixels);
		boolean interlaced = (flags & 0x40) != 0;
		int pass = 0, y = 0;
		for (int row = 0; row < ih; row++) {
			int cy = iy + y;
			for (int x = 0; x < iw; x++) {
				int cx = ix + x, i = row * iw + x, index = pixels[i] & 0xFF;
				// Pixels the data never supplied, the transparent index and parts outside the
				// logical screen leave the canvas unchanged.
				if (i < count && index != transIndex && cx < width && cy < height) {
					canvas[cy * width + cx] = table[index];
				}
			}
			// row counts decoded rows while y is their place in the image. With ih 3 the rows land
			// at 0, then at 2 (pass 1's start 4 is skipped), then at 1.
			if (interlaced) {
				y += PASS_STEP[pass];
				while (y >= ih && pass < 3) {
					y = PASS_START[++pass];
				}
			} else {
				y++;
			}
		}
		// With alpha processed, canvas entries of 0 stay transparent in the image.
		result.frames.addElement(new GifFrames.GifFrame(Image.createRGBImage(canvas, width, height, true), delay));
		result.frameCount++;
		// the Image holds a copy, so the disposal is applied to the canvas right away
		if (dispose == 2) {
			for (int cy = iy; cy < iy + ih && cy < height; cy++) {
				for (int cx = ix; cx < ix + iw && cx < width; cx++) {
					canvas[cy * width + cx] = 0;
				}
			}
		} else if (saved != null) {
			canvas = saved;
		}
		delay = 0;
		transIndex = -1;
		dispose = 0;
		// left is -1 once nextByte hit the terminator or stream end. Otherwise the rest of the
		// sub-block and any later ones are consumed, so the next read sees a block introducer.
		if (left >= 0) {	// the end code came before the block terminator
			while (left-- > 0) {
				read();
			}
			skipBlocks();
		}
	}

	/**
	 * LZW-decodes the colour indices into pixels and returns how many the data held.
	 */
	private int decodePixels(byte[] pixels) throws IOException {
		int n = pixels.length;
		// Entry c is the string for prefix[c] followed by suffix[c]; codes below clear stand for
		// single indices.
		short[] prefix = new short[4096];
		byte[] suffix = new byte[4096];
		byte[] stack = new byte[4097];
		// Minimum code size 2 gives clear code 4, end code 5, first free entry 6 and 3-bit codes.
		int min = read(), clear = 1 << min, size = min + 1, avail = clear + 2;
		int oldCode = -1, first = 0, datum = 0, bits = 0, p = 0;
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
		}
		left = 0;
		while (p < n) {
			// Bits are taken least significant first, so each code comes from the low end of
			// datum.
			while (bits < size) {
				int b = nextByte();
				if (b < 0) {
					// Running out of data returns the count so far; readImage keeps the partial
					// picture.
					return p;
				}
				datum |= b << bits;
				bits += 8;
			}
			int code = datum & ((1 << size) - 1);
			datum >>>= size;
			bits -= size;
			if (code == clear) {
				size = min + 1;
				avail = clear + 2;
				oldCode = -1;
				continue;
			}
			if (code == clear + 1) {
				break;
			}
			if (oldCode == -1) {
				pixels[p++] = suffix[code];
				oldCode = first = code;
				continue;
			}
			int inCode = code, top = 0;
			if (code >= avail) {	// the code being defined: old string + its first index
				stack[top++] = (byte) first;
				code = oldCode;
			}
			// Follows prefixes down to a single index, so the string's first index ends on top of
			// the stack.
			while (code >= clear) {
				stack[top++] = suffix[code];
				code = prefix[code];
			}
			first = suffix[code] & 0xFF;
			stack[top++] = (byte) first;
			if (avail < 4096) {
				prefix[avail] = (short) oldCode;
				suffix[avail] = (byte) first;
				avail++;
				// Width grows when the next entry needs another bit: with 3-bit codes, entry 8
				// switches to 4 bits, and 12 bits is the limit until a clear.
				if (avail == 1 << size && size < 12) {
					size++;
				}
			}
			oldCode = inCode;
			while (top > 0 && p < n) {
				pixels[p++] = stack[--top];
			}
		}
		return p;
	}

	/**
	 * The next byte of the image data sub-blocks, -1 after the terminator or at the end of the stream.
	 */
	private int nextByte() throws IOException {
		if (left < 0) {
			return -1;
		}
		if (left == 0 && (left = in.read()) <= 0) {
			left = -1;
			return -1;
		}
		int b = in.read();
		left = b < 0 ? -1 : left - 1;
		return b;
	}

	private int[] readTable(int flags) throws IOException {
		int[] table = new int[256];
		// 2 << (low three bits) entries: bits 0 give 2 entries, bits 7 give 256.
		for (int i = 0, n = 2 << (flags & 7); i < n; i++) {
			table[i] = 0xFF000000 | read() << 16 | read() << 8 | read();
		}
		return table;
	}

	/**
	 * Reads one sub-block into block and returns its size, 0 for the terminator.
	 */
	private int readBlock() throws IOException {
		int n = read();
		for (int i = 0; i < n; i++) {
			block[i] = (byte) read();
		}
		return n;
	}

	private void skipBlocks() throws IOException {
		while (readBlock() > 0) {
		}
	}

	private int readShort() throws IOException {
		return read() | read() << 8;
	}

	private int read() throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
