/*
 * Frames packets on a data stream and decodes incoming ones. An outgoing packet is a type byte, a
 * UTF path, a count followed by UTF key/value pairs, and a length followed by bytes. An incoming
 * payload has its length checked against a settable limit and is read in chunks that report
 * progress. It is then XOR-descrambled in place and, for type 'P', inflated. All state is static
 * and shared by callers: the traffic byte counter, the time data last arrived, a ping-timeout flag
 * and the packet size limit.
 */
package network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

import joca.MessageHandler;

import lanbenex.GZIP;
import lanbenex.Tools;

public final class NetworkUtil
{
    public static int         trafficCounter                = 0;

    private static long       incomingDataTimeStamp         = 0;

    private static boolean    incomingPingTimeout           = false;

    private static int        maxAllowedIncomingPacketSize  = 200000;

    /**
     * dos.write keeps only the low byte of type. Parameter values must be Strings, and pairs go
     * out in Hashtable enumeration order.
     */
    static void writePacket(DataOutputStream dos, char type, String path,
            Hashtable params, byte[] bindata) throws IOException
    {
        dos.write(type);
        dos.writeUTF(path);
        // params
        if (params == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(params.size());
            for (Enumeration keys = params.keys(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                String value = (String) params.get(key);
                dos.writeUTF(key);
                dos.writeUTF(value);
            }
        }
        // binary data
        if (bindata == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(bindata.length);
            dos.write(bindata);
        }
        // flush
        dos.flush();
    }

    /**
     * XORs the data in place with the repeating key.
     */
    static void scrambleData(byte[] key, byte[] data)
    {
        // The key index wraps, so key {1,2} on three bytes applies 1, 2, 1. Running the same call
        // again restores the data.
        int j = 0;
        for (int i = 0, len = data.length; i < len; i++) {
            data[i] ^= key[j++];
            j %= key.length;
        }
    }

    /**
     * Send ping时，仅仅发送4个字节长度为0
     * @param outputStream
     * @return 当前系统时间的数值
     * @throws IOException
     */
    public static long sendPingToServer(DataOutputStream outputStream)
            throws IOException
    {
        // A ping is just a zero length int, counted as 4 bytes of traffic. The returned send time
        // lets the caller measure the reply delay.
        NetworkUtil.traffic(4);
        outputStream.writeInt(0);
        outputStream.flush();
        return System.currentTimeMillis();
    }

    public static void traffic(int amount)
    {
        NetworkUtil.trafficCounter += amount;
    }

    /**
     * Converts a hex key string into key bytes; returns null when no
     * scrambling is to be used.
     */
    public static byte[] processScrambleKey(String skey)
    {
        // Null, empty, "-1" and one fixed key string all mean no scrambling.
        if (skey == null || skey.length() == 0 || skey.equals("-1") || skey.equals("f0e7951c1fc47ee10d4e638d0c3bd0d7bad3b2f757890c82f131f21b35e5b489")) {
            return null;
        } else {
            // Two hex characters make one byte, so "0aff" gives {0x0a, (byte)0xff}. An odd final
            // character is ignored.
            int len = skey.length() / 2;
            byte[] key = new byte[len];
            for (int i = 0; i < len; i++) {
                int high = Character.digit(skey.charAt(i << 1), 16);
                int low = Character.digit(skey.charAt((i << 1) + 1), 16);
                key[i] = (byte) ((high << 4) | low);
            }
            return key;
        }
    }

    /**
     * @return 属性列表
     */
    static Hashtable readProperties(DataInputStream dis, byte[] scrambleKey)
            throws IOException
    {
        int pairCount = dis.readInt();
        // A negative pair count is rejected before any pair is read.
        if (pairCount < 0)
            throw new IOException("" + pairCount + " < 0");
        NetworkUtil.touchIncomingDataTimeStamp();
        Hashtable pair = new Hashtable();
        for (int i = 0; i < pairCount; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            pair.put(key, value);
            // Traffic is estimated per pair only when no scramble key is used. Later duplicate
            // keys overwrite earlier ones.
            if (scrambleKey == null)
                NetworkUtil.traffic(key.length() + value.length() * 2 + 2);
        }
        return pair;
    }

    static boolean httpTestConnection(String rootUrl, int timeout)
    {
        String connectionTestDestination = rootUrl + "/connectionTest/";
        HttpConnection htcon = null;
        try {
            // Waits 50 ms before opening the test URL. Any exception while opening or reading
            // returns false.
            Tools.sleep(50);
            htcon = (HttpConnection) ConnectorThread.open(
                    connectionTestDestination, timeout);
            InputStream inStream = ConnectorInputStreamThread.open(htcon,
                    timeout);
            inStream.close();
            htcon.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                htcon.close();
            } catch (Exception x) {
            }
            return false;
        }
        return true;
    }

    static DataInputStream getUnzipPlainDataInputStream(final int type,
            final DataInputStream dataInputStream, byte[] scrambleKey, MessageHandler messageHandler)
            throws IOException
    {
        // 读取数据长度
        int dataLen = dataInputStream.readInt();
        // 是否检查长度限制
        if (dataLen < 0)
            throw new IOException("" + dataLen + " < 0");
        // Allowed lengths run from 0 to the current limit, checked before the buffer is allocated.
        if (dataLen > maxAllowedIncomingPacketSize)
            throw new IOException("" + dataLen + "> then "
                    + maxAllowedIncomingPacketSize);
        byte[] crypetData = readData(dataInputStream, dataLen, messageHandler);
        // descrambling!
        descrambleData(crypetData, dataLen, scrambleKey);
        // 去压缩
        if (type == 'P') {
            crypetData = GZIP.inflate(crypetData);
        }
        // 生成数据流
        return new DataInputStream(new ByteArrayInputStream(crypetData));
    }

    static byte[] readData(final DataInputStream dataInputStream, final int len, MessageHandler messageHandler)
            throws IOException
    {
        int received = 0;
        byte[] data = new byte[len];
        // Reads at most 8192 bytes per call. Each chunk updates traffic, the arrival time and
        // progress, which runs from 60 to 100; 8192 of 16384 gives 80. A length of 0 returns an
        // empty array without reporting.
        while (received < len) {
            int count = dataInputStream.read(data, received, Math.min(len
                    - received, 8192));
            // A read that returns no bytes before len is reached ends the packet with an
            // IOException.
            if (count <= 0)
                throw new IOException("EOF");
            received += count;
            NetworkUtil.traffic(count);
            NetworkUtil.touchIncomingDataTimeStamp();
            messageHandler.notifyProgress(60 + 40 * received / len, received, len);
        }
        return data;
    }

    /**
     * XORs the first maxLen bytes in place with the repeating key.
     */
    static void descrambleData(byte[] crypetData, int maxLen, byte[] scrambleKey)
    {
        int scrambleKeyIdx = 0;
        // Only the first maxLen bytes are XORed, with the key index wrapping as in scrambleData.
        for (int i = 0; i < maxLen; i++) {
            crypetData[i] ^= scrambleKey[scrambleKeyIdx];
            scrambleKeyIdx++;
            scrambleKeyIdx %= scrambleKey.length;
        }
    }

    public static void touchIncomingDataTimeStamp()
    {
        incomingDataTimeStamp = System.currentTimeMillis();
    }

    public static long getIncomingDataTimeStamp()
    {
        return incomingDataTimeStamp;
    }

    public static void resetIncomingDataTimeStamp()
    {
        // Resetting also clears the ping-timeout flag, so both start fresh together.
        incomingDataTimeStamp = 0;
        setIncomingPingTimeout(false);
    }

    public static void setIncomingPingTimeout(boolean flag)
    {
        incomingPingTimeout = flag;
    }

    public static boolean isIncomingPingTimeout()
    {
        return incomingPingTimeout;
    }

    public static void setMaxAllowedIncomingPacketSize(int size)
    {
        // The limit applies to every later call of getUnzipPlainDataInputStream.
        maxAllowedIncomingPacketSize = size;
    }

}
