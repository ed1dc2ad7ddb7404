// Replacement for the ico4a ICO decoder: reads ICONDIR entries; PNG entries via BitmapFactory, BMP (DIB) entries of 1/4/8/24/32 bits with the AND mask.
package elmevik.ico4a.codec.ico;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import elmevik.ico4a.io.CountingInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class ICODecoder {

    public static List<Bitmap> read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    public static List<Bitmap> read(InputStream is) throws IOException {
        CountingInputStream in = new CountingInputStream(is);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf, 0, buf.length)) > 0; ) out.write(buf, 0, n);
        byte[] data = out.toByteArray();
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        if (in.getCount() < 6 || b.getShort(0) != 0 || (b.getShort(2) != 1 && b.getShort(2) != 2))
            throw new IOException("Not an ICO file");
        int count = b.getShort(4) & 0xffff;
        List<Bitmap> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int e = 6 + i * 16;
            if (e + 16 > data.length) throw new IOException("Truncated ICO directory");
            int size = b.getInt(e + 8), offset = b.getInt(e + 12);
            if (offset < 0 || size <= 0 || offset + size > data.length || offset + size < 0)
                throw new IOException("Bad ICO entry " + i);
            Bitmap bmp;
            try {
                if (size > 8 && (data[offset] & 0xff) == 0x89 && data[offset + 1] == 'P' && data[offset + 2] == 'N' && data[offset + 3] == 'G')
                    bmp = BitmapFactory.decodeByteArray(data, offset, size);
                else
                    bmp = readDib(b, offset, offset + size);
            } catch (RuntimeException ex) {
                throw new IOException("Bad ICO entry " + i, ex);
            }
            if (bmp == null) throw new IOException("Cannot decode ICO entry " + i);
            list.add(bmp);
        }
        return list;
    }

    static Bitmap readDib(ByteBuffer b, int p, int end) throws IOException {
        int hdr = b.getInt(p), w = b.getInt(p + 4), h = b.getInt(p + 8) / 2;
        int bpp = b.getShort(p + 14), comp = b.getInt(p + 16), used = b.getInt(p + 32);
        if (hdr < 40 || w <= 0 || h <= 0 || (long) w * h > 1 << 22 || comp != 0) throw new IOException("Unsupported DIB");
        p += hdr;
        int[] pal = null;
        if (bpp <= 8) {
            int n = used != 0 ? used : 1 << bpp;
            pal = new int[n];
            for (int i = 0; i < n; i++, p += 4) pal[i] = 0xff000000 | (b.getInt(p) & 0xffffff);
        } else if (bpp != 24 && bpp != 32) throw new IOException("Unsupported bit count " + bpp);
        int stride = (w * bpp + 31) / 32 * 4, maskStride = (w + 31) / 32 * 4;
        int maskAt = p + stride * h;
        if (maskAt > end) throw new IOException("Truncated DIB");
        boolean hasMask = maskAt + maskStride * h <= end, anyAlpha = false;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            int row = p + (h - 1 - y) * stride;
            for (int x = 0; x < w; x++) {
                int c;
                if (bpp == 32) {
                    c = b.getInt(row + x * 4);
                    anyAlpha |= (c >>> 24) != 0;
                } else if (bpp == 24) {
                    int q = row + x * 3;
                    c = 0xff000000 | (b.get(q) & 0xff) | (b.get(q + 1) & 0xff) << 8 | (b.get(q + 2) & 0xff) << 16;
                } else {
                    int bit = x * bpp;
                    int idx = ((b.get(row + bit / 8) & 0xff) >> (8 - bpp - bit % 8)) & ((1 << bpp) - 1);
                    c = idx < pal.length ? pal[idx] : 0xff000000;
                }
                px[y * w + x] = c;
            }
        }
        if (bpp == 32 && !anyAlpha) for (int i = 0; i < px.length; i++) px[i] |= 0xff000000;
        if (hasMask && (bpp != 32 || !anyAlpha)) {
            for (int y = 0; y < h; y++) {
                int row = maskAt + (h - 1 - y) * maskStride;
                for (int x = 0; x < w; x++)
                    if (((b.get(row + x / 8) >> (7 - x % 8)) & 1) != 0) px[y * w + x] = 0;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }
}
