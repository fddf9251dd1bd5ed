/*
 * Compresses with java.util.zip at three levels and checks that GZIP.inflate gives the input back,
 * and that a truncated stream makes it throw IOException.
 */
package lanbenex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class GZIPTest {

	private static byte[] gzip(byte[] data, final int level) throws IOException {
		ByteArrayOutputStream out= new ByteArrayOutputStream();
		// The instance initializer sets the level on the protected Deflater, as GZIPOutputStream
		// offers no constructor for it.
		GZIPOutputStream gz= new GZIPOutputStream(out) {
			{
				def.setLevel(level);
			}
		};
		gz.write(data);
		gz.close();
		return out.toByteArray();
	}

	@Test
	public void inflatesFixedDynamicAndStoredBlocks() throws IOException {
		byte[] text= "hello".getBytes();
		StringBuffer b= new StringBuffer();
		// Repeated text compressed at the best level gives dynamic Huffman blocks, while the short
		// hello gives a fixed block.
		for (int i= 0; i < 2000; i++) {
			b.append("page ").append(i % 37).append(" of the link; ");
		}
		byte[] long_= b.toString().getBytes();
		// 70000 random bytes with no compression exceed the 65535-byte limit of a stored deflate
		// block, so at least two stored blocks are read; the seed keeps the data the same on every
		// run.
		byte[] random= new byte[70000];
		new Random(1).nextBytes(random);
		assertArrayEquals(text, GZIP.inflate(gzip(text, Deflater.DEFAULT_COMPRESSION)));
		assertArrayEquals(long_, GZIP.inflate(gzip(long_, Deflater.BEST_COMPRESSION)));
		assertArrayEquals(random, GZIP.inflate(gzip(random, Deflater.NO_COMPRESSION)));
	}

	@Test(expected= IOException.class)
	public void refusesTruncatedData() throws IOException {
		byte[] data= gzip("some text that is cut off".getBytes(), Deflater.DEFAULT_COMPRESSION);
		// Dropping 12 bytes removes the 8-byte gzip trailer and 4 bytes of compressed data.
		byte[] cut= new byte[data.length-12];
		System.arraycopy(data, 0, cut, 0, cut.length);
		GZIP.inflate(cut);
	}
}
