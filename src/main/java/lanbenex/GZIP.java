/*
 * Decompresses a whole gzip byte array in memory. inflate checks the header, skips its optional
 * fields and hands the deflate data to one GZIP instance, whose run reads blocks until the last
 * one. Huffman blocks read symbols through decode from tables built by table and write output
 * through put. All readers share pos in in and the bit buffer, which holds bits not yet used from
 * the last byte read.
 */
package lanbenex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Inflates gzip data (RFC 1952 framing around an RFC 1951 deflate stream); CLDC has no
 * java.util.zip.
 */
public final class GZIP
{
    private static final int[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final int[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final int[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final int[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

    private final byte[] in;
    private int pos;
    private int bitBuffer;
    private int bitCount;
    private final ByteArrayOutputStream out;
    /**
     * The last 32768 output bytes, indexed by written modulo 32768, which back-references copy
     * from.
     */
    private byte[] window = new byte[32768];
    private int written;

    private GZIP(byte[] data, int start)
    {
        in = data;
        pos = start;
        // Only a starting capacity; the stream grows as needed.
        out = new ByteArrayOutputStream(data.length * 4);
    }

    public static byte[] inflate(byte[] data) throws IOException
    {
        // At least a 10-byte header and an 8-byte trailer, the gzip magic bytes and the deflate
        // method.
        if (data.length < 18 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b || data[2] != 8) {
            throw new IOException("not gzip");
        }
        int flags = data[3];
        int p = 10;
        if ((flags & 4) != 0) {                             // FEXTRA
            // Skips the little-endian length and the two bytes that hold it.
            p += 2 + ((data[p] & 0xff) | (data[p + 1] & 0xff) << 8);
        }
        if ((flags & 8) != 0) {                             // FNAME
            while (data[p++] != 0) ;
        }
        if ((flags & 16) != 0) {                            // FCOMMENT
            while (data[p++] != 0) ;
        }
        if ((flags & 2) != 0) {                             // FHCRC
            p += 2;
        }
        GZIP g = new GZIP(data, p);
        try {
            g.run();
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new IOException("truncated gzip data");
        }
        return g.out.toByteArray();
    }

    private int bits(int n)
    {
        while (bitCount < n) {
            // Bytes go above the bits still held and values come from the low end: on byte
            // 10110101, bits(3) gives 5 and keeps 10110.
            bitBuffer |= (in[pos++] & 0xff) << bitCount;
            bitCount += 8;
        }
        int v = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return v;
    }

    private void put(int b)
    {
        window[written++ & 32767] = (byte) b;
        out.write(b);
    }

    private void run() throws IOException
    {
        int last;
        do {
            last = bits(1);
            int type = bits(2);
            if (type == 0) {
                // Bytes are fetched only when bits run short, so fewer than 8 unused bits remain,
                // all from the last byte; dropping them aligns pos to the next byte.
                bitBuffer = 0;
                bitCount = 0;
                int len = (in[pos] & 0xff) | (in[pos + 1] & 0xff) << 8;
                // Skips the length and its complement copy.
                pos += 4;
                while (len-- > 0) {
                    put(in[pos++]);
                }
            } else if (type == 1) {
                short[][] fixed = fixedTables();
                block(fixed[0], fixed[1]);
            } else if (type == 2) {
                dynamicBlock();
            } else {
                throw new IOException("bad block type");
            }
        } while (last == 0);
    }

    private static short[][] fixedTables()
    {
        // The fixed code: 288 literal/length lengths, then 32 distance codes of 5 bits.
        int[] lengths = new int[320];
        for (int i = 0; i < 288; i++) {
            lengths[i] = i < 144 ? 8 : (i < 256 ? 9 : (i < 280 ? 7 : 8));
        }
        for (int i = 288; i < 320; i++) {
            lengths[i] = 5;
        }
        return new short[][] {table(lengths, 0, 288), table(lengths, 288, 32)};
    }

    private void dynamicBlock() throws IOException
    {
        int nlen = bits(5) + 257;
        int ndist = bits(5) + 1;
        int ncode = bits(4) + 4;
        int[] lengths = new int[19];
        for (int i = 0; i < ncode; i++) {
            lengths[CODE_LENGTH_ORDER[i]] = bits(3);
        }
        short[] codeTable = table(lengths, 0, 19);
        lengths = new int[nlen + ndist];
        // Literal/length and distance lengths form one sequence, so a repeat may run from one into
        // the other.
        for (int i = 0; i < nlen + ndist;) {
            int sym = decode(codeTable);
            if (sym < 16) {
                lengths[i++] = sym;
            } else {
                int repeat;
                int value = 0;
                if (sym == 16) {
                    value = lengths[i - 1];
                    // 16 repeats the previous length 3 to 6 times; 17 and 18 repeat zero 3 to 10
                    // and 11 to 138 times.
                    repeat = 3 + bits(2);
                } else if (sym == 17) {
                    repeat = 3 + bits(3);
                } else {
                    repeat = 11 + bits(7);
                }
                while (repeat-- > 0) {
                    lengths[i++] = value;
                }
            }
        }
        block(table(lengths, 0, nlen), table(lengths, nlen, ndist));
    }

    /**
     * Canonical Huffman table: entry 0..15 count codes per length, the rest lists the symbols in
     * code order.
     */
    private static short[] table(int[] lengths, int start, int n)
    {
        short[] t = new short[16 + n];
        for (int i = 0; i < n; i++) {
            t[lengths[start + i]]++;
        }
        // Length 0 marks an unused symbol, so its count is dropped.
        t[0] = 0;
        int[] offsets = new int[16];
        for (int i = 1; i < 16; i++) {
            offsets[i] = offsets[i - 1] + t[i - 1];
        }
        for (int i = 0; i < n; i++) {
            if (lengths[start + i] != 0) {
                // Symbols go in order of length and, within a length, of value, which is the
                // canonical code order.
                t[16 + offsets[lengths[start + i]]++] = (short) i;
            }
        }
        return t;
    }

    private int decode(short[] t) throws IOException
    {
        int code = 0;
        int first = 0;
        int index = 0;
        for (int len = 1; len < 16; len++) {
            // Bits are taken most significant first; code - first is the index among codes of this
            // length. With A of length 1 and B, C of length 2, bits 1 0 miss at length 1, then
            // give entry 1 + 0, which is B.
            code |= bits(1);
            int count = t[len];
            if (code - first < count) {
                return t[16 + index + code - first];
            }
            index += count;
            first = (first + count) << 1;
            code <<= 1;
        }
        throw new IOException("bad code");
    }

    private void block(short[] lengthTable, short[] distTable) throws IOException
    {
        for (int sym = decode(lengthTable); sym != 256; sym = decode(lengthTable)) {
            if (sym < 256) {
                put(sym);
            } else {
                sym -= 257;
                int len = LENGTH_BASE[sym] + bits(LENGTH_EXTRA[sym]);
                int d = decode(distTable);
                int dist = DIST_BASE[d] + bits(DIST_EXTRA[d]);
                // A distance reaching before the start of the output is rejected.
                if (dist > written) {
                    throw new IOException("bad distance");
                }
                // Copying byte by byte lets a copy overlap its own output: after "a", distance 1
                // and length 4 write "aaaa".
                while (len-- > 0) {
                    put(window[(written - dist) & 32767]);
                }
            }
        }
    }
}
