package app.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;

// GIF89a animated encoder: each frame is reduced to 256 colours by ColorQuantizer and compressed
// by LzwEncoder. The first frame uses the global colour table, later frames a local one; loops
// forever.
public class AnimatedGifEncoder {
    int width, height, delay;
    boolean started, firstFrame, sizeSet;
    OutputStream out;

    /** Frame delay in milliseconds (GIF stores hundredths of a second). */
    public void setDelay(int ms) {
        delay = Math.round(ms / 10.0f);
    }

    /** Frame size; ignored once the first frame is written. */
    public void setSize(int w, int h) {
        if (started && !firstFrame) return;
        width = w < 1 ? 320 : w;
        height = h < 1 ? 240 : h;
        sizeSet = true;
    }

    public boolean start(OutputStream os) {
        if (os == null) return false;
        out = os;
        firstFrame = true;
        try {
            writeString("GIF89a");
        } catch (IOException e) {
            return false;
        }
        return started = true;
    }

    public boolean addFrame(Bitmap bmp) {
        if (bmp == null || !started) return false;
        try {
            if (!sizeSet) setSize(bmp.getWidth(), bmp.getHeight());
            Bitmap src = (bmp.getWidth() == width && bmp.getHeight() == height) ? bmp
                    : Bitmap.createScaledBitmap(bmp, width, height, true);
            int n = width * height;
            int[] argb = new int[n];
            src.getPixels(argb, 0, width, 0, 0, width, height);
            byte[] bgr = new byte[n * 3];
            for (int i = 0, k = 0; i < n; i++) {
                int c = argb[i];
                bgr[k++] = (byte) c;
                bgr[k++] = (byte) (c >> 8);
                bgr[k++] = (byte) (c >> 16);
            }
            ColorQuantizer nq = new ColorQuantizer(bgr, bgr.length, 10);
            byte[] palette = nq.process();          // BGR triples -> swap to RGB
            for (int i = 0; i < palette.length; i += 3) {
                byte t = palette[i];
                palette[i] = palette[i + 2];
                palette[i + 2] = t;
            }
            byte[] indexed = new byte[n];
            for (int i = 0, k = 0; i < n; i++, k += 3)
                indexed[i] = (byte) nq.map(bgr[k] & 0xff, bgr[k + 1] & 0xff, bgr[k + 2] & 0xff);

            if (firstFrame) {
                writeShort(width);                  // logical screen descriptor
                writeShort(height);
                out.write(0x80 | 0x70 | 7);         // global table, 8-bit colour, 256 entries
                out.write(0);
                out.write(0);
                out.write(palette, 0, 768);
                out.write(new byte[]{0x21, (byte) 0xff, 0x0b});  // NETSCAPE2.0, loop forever
                writeString("NETSCAPE2.0");
                out.write(new byte[]{3, 1, 0, 0, 0});
            }
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0}); // graphic control: no disposal, opaque
            writeShort(delay);
            out.write(0);
            out.write(0);
            out.write(0x2c);                        // image descriptor
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            if (firstFrame) {
                out.write(0);
            } else {
                out.write(0x80 | 7);                // local table, 256 entries
                out.write(palette, 0, 768);
            }
            new LzwEncoder(width, height, indexed, 8).encodeImage(out);
            firstFrame = false;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes the trailer; the stream stays open. */
    public boolean finish() {
        if (!started) return false;
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++)
            out.write((byte) s.charAt(i));
    }
}
