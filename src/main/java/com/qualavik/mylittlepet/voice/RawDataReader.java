/*
 * Reads big-endian primitives and length-prefixed UTF-8 strings from a file or a given stream, in
 * the layout RawDataWriter produces. open must succeed before any read, and a second open without
 * close returns false. Each read advances readPosition by the bytes it consumes, so isEndOfFile
 * can compare it with the length set at open.
 */
package com.qualavik.mylittlepet.voice;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class RawDataReader {
    byte[] smallBuffer = new byte[8];
    /**
     * A short length prefix caps strings at 32767 bytes, which fits inside this buffer.
     */
    byte[] stringBuffer = new byte[65536];

    BufferedInputStream stream;
    String filePath;
    long readPosition;
    long totalLength;

    public String getFilename() {
        return filePath;
    }
    public boolean open(String filePath)
    {
        if(stream != null) return false;

        this.filePath = filePath;

        try {
            File f = new File(filePath);
            totalLength = f.length();

            FileInputStream fs = new FileInputStream(f);
            stream = new BufferedInputStream(fs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(stream != null)
            {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
                stream = null;
            }
            return false;
        }
        readPosition = 0;
        return true;
    }

    /**
     * fileLength becomes the total that isEndOfFile compares against, since a stream carries no
     * length of its own.
     */
    public boolean open(InputStream is, int fileLength)
    {
        if(stream != null) return false;

        stream = new BufferedInputStream(is);
        totalLength = fileLength;
        readPosition = 0;
        return true;
    }

    public void close()
    {
        if(stream == null) return;

        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
    }

    public byte readByte() throws IOException {
        // At end of stream read returns -1, which this cast turns into byte -1 with no exception.
        byte value = (byte)stream.read();
        readPosition += 1;
        return value;
    }

    public short readShort() throws IOException {
        readFully(smallBuffer, 2);
        readPosition += 2;
        return decodeShort(smallBuffer, 0);
    }

    /**
     * Loops because read may return fewer bytes than asked; a negative return means the data ended
     * mid-value and raises EOFException.
     */
    private void readFully(byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int n = stream.read(buf, off, len - off);
            if (n < 0) throw new EOFException();
            off += n;
        }
    }

    public int readInt() throws IOException {
        readFully(smallBuffer, 4);
        readPosition += 4;
        return decodeInt(smallBuffer, 0);
    }

    public double readDouble() throws IOException {
        long value = readLong();
        return Double.longBitsToDouble(value);
    }

    public long readLong() throws IOException {
        readFully(smallBuffer, 8);
        readPosition += 8;
        return decodeLong(smallBuffer, 0);
    }

    /**
     * The format is a two-byte length, then that many UTF-8 bytes; readPosition advances by 2 +
     * size in total.
     */
    public String readString() throws IOException {
        String res;
        short size = readShort();
        readFully(stringBuffer, size);
        readPosition += size;

        try {
            res = new String(stringBuffer, 0, size, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            res = "";
        }
        return res;
    }

    public boolean isEndOfFile() {
        return readPosition >= totalLength;
    }

    short decodeShort(byte[] buf, int start)
    {
        // Bytes 0x12, 0x34 give 0x1234; the 0xff masks stop negative bytes from sign-extending.
        short res = (short)((short)(buf[start] & 0xff) << 8 | (short)(buf[start+1] & 0xff));
        return res;
    }

    int decodeInt(byte[] buf, int start)
    {
        // Masking the low short matters: halves 0x0001 and 0x8000 give 0x00018000, not 0xFFFF8000.
        int res = (decodeShort(buf, start) & 0xffff) << 16 | (decodeShort(buf, start+2) & 0xffff);
        return res;
    }

    long decodeLong(byte[] buf, int start)
    {
        // The high word comes from decodeInt; the low four bytes are masked one by one so none of
        // them sign-extends into it.
        long res = ((long)decodeInt(buf, start) << 32)
                | ((long)(buf[start+4] & 0xff) << 24) | ((long)(buf[start+5] & 0xff) << 16)
                | ((long)(buf[start+6] & 0xff) << 8) | ((long)(buf[start+7] & 0xff));
        return res;
    }
}
