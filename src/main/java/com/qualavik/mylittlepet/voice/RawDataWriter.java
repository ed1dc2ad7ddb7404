/*
 * Writes big-endian primitives and length-prefixed UTF-8 strings to a file, in the layout
 * RawDataReader reads back. open creates any missing parent folders and then the file. Writes need
 * a successful open, and close flushes and releases the stream.
 */
package com.qualavik.mylittlepet.voice;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class RawDataWriter {
    /**
     * Scratch space for one encoded value, reused by every write.
     */
    byte[] buffer = new byte[8];

    BufferedOutputStream stream;
    String filePath;

    public String getFilename() {
        return filePath;
    }

    public boolean open(String filePath)
    {
        // Returns false if a file is already open, leaving the current file in place.
        if(stream != null) return false;

        this.filePath = filePath;

        // A path with no '/' makes lastIndexOf return -1, and substring then throws.
        String dir = filePath.substring(0, filePath.lastIndexOf('/'));
        File folder = new File(dir);
        folder.mkdirs();

        try {
            FileOutputStream fs = new FileOutputStream(filePath);
            stream = new BufferedOutputStream(fs);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            if(stream != null)
            {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                stream = null;
            }
            return false;
        }
        return true;
    }

    public void close()
    {
        if(stream == null) return;

        try {
            // Closing the buffered stream flushes any pending bytes to the file first.
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        stream = null;
    }

    public void writeByte(byte value) throws IOException {
        stream.write(value);
    }

    public void writeShort(short value) throws IOException {
        encodeShort(value, buffer, 0);
        stream.write(buffer, 0, 2);
    }

    public void writeInt(int value) throws IOException {
        encodeInt(value, buffer, 0);
        stream.write(buffer, 0, 4);
    }

    public void writeDouble(double value) throws IOException {
        long longValue = Double.doubleToLongBits(value);
        writeLong(longValue);
    }

    public void writeLong(long value) throws IOException {
        encodeLong(value, buffer, 0);
        stream.write(buffer, 0, 8);
    }

    public void writeString(String text) throws IOException, UnsupportedEncodingException {
        byte[] bytes = text.getBytes("UTF-8");

        // The prefix counts UTF-8 bytes, not characters, which matches what readString consumes.
        writeShort((short)bytes.length);
        stream.write(bytes);
    }

    void encodeShort(short value, byte[] buf, int start)
    {
        // 0x1234 writes 0x12 then 0x34, high byte first.
        buf[start] = (byte)(value >>> 8);
        buf[start+1] = (byte)value;
    }

    void encodeInt(int value, byte[] buf, int start)
    {
        // Larger types split into halves, high half first, so encodeLong yields eight bytes in
        // big-endian order.
        encodeShort((short)(value >>> 16), buf, start);
        encodeShort((short)value, buf, start+2);
    }

    void encodeLong(long value, byte[] buf, int start)
    {
        encodeInt((int)(value >>> 32), buf, start);
        encodeInt((int)value, buf, start+4);
    }
}
