/*
 * Reads a GIF stream block by block: the header and global table first, then graphic-control and
 * NETSCAPE extensions, then image descriptors, until the trailer. Each image is LZW-decoded into
 * palette indices and painted onto a persistent canvas after the previous frame's disposal is
 * applied. The canvas is then copied into a Bitmap. Per-frame control values set by an extension
 * apply to the next image only and are reset after it. Any read error sets status, which every
 * loop checks so decoding stops early.
 */
package app.util;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

// Animated GIF decoder: read() decodes every frame into a full-size ARGB bitmap, honouring
// local colour tables, interlacing, transparency and the disposal methods.
public class GifDecoder {
    /**
     * Values returned by read().
     */
    public static final int STATUS_OK = 0, STATUS_FORMAT_ERROR = 1, STATUS_OPEN_ERROR = 2;
    /**
     * LZW codes are at most 12 bits, so the code tables hold 4096 entries.
     */
    static final int MAX_CODES = 4096;

    InputStream in;
    int status, width, height, loopCount;
    /**
     * gct and act are 256-entry ARGB tables; canvas is the composited width*height image; saved is
     * the snapshot used by disposal 3.
     */
    int[] gct, act, canvas, saved;
    /**
     * Holds one data sub-block, at most 255 bytes, as read by readBlock().
     */
    byte[] block = new byte[256];
    int blockSize;
    int dispose, lastDispose, delay, transIndex;
    boolean transparency;
    /**
     * The current image's rectangle, and the previous one's (l*), which disposal 2 clears.
     */
    int ix, iy, iw, ih, lix, liy, liw, lih;
    ArrayList<Bitmap> frames = new ArrayList<>();
    ArrayList<Integer> delays = new ArrayList<>();

    public int read(InputStream is) {
        frames.clear();
        delays.clear();
        status = STATUS_OK;
        // A file without a NETSCAPE extension plays once.
        loopCount = 1;
        canvas = saved = gct = null;
        dispose = lastDispose = 0;
        delay = 100;
        transparency = false;
        // A null stream is reported as an open error; other failures are reported as format
        // errors.
        if (is == null) return status = STATUS_OPEN_ERROR;
        in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        readHeader();
        boolean done = false;
        while (!done && status == STATUS_OK) {
            // Each top-level block starts with an introducer byte: 0x2c image, 0x21 extension,
            // 0x3b trailer; stray 0x00 padding is skipped, and any other byte is a format error.
            int code = read();
            if (status != STATUS_OK) break;
            switch (code) {
                case 0x2c: readImage(); break;
                case 0x21:
                    int label = read();
                    if (label == 0xf9) {
                        readGraphicControl();
                    } else if (label == 0xff && readBlock() == 11
                            && new String(block, 0, 11).equals("NETSCAPE2.0")) {
                        do {
                            readBlock();
                            // Only a sub-block with id 1 carries the loop count, as two
                            // little-endian bytes, e.g. 05 00 gives 5.
                            if (blockSize >= 3 && block[0] == 1)
                                loopCount = (block[1] & 0xff) | ((block[2] & 0xff) << 8);
                        } while (blockSize > 0 && status == STATUS_OK);
                    } else {
                        // Unrecognised extensions are skipped whole, sub-block by sub-block.
                        skip();
                    }
                    break;
                case 0x3b: done = true; break;
                case 0x00: break;
                default: status = STATUS_FORMAT_ERROR;
            }
        }
        // A truncated or malformed tail after at least one whole frame still counts as success.
        if (status == STATUS_FORMAT_ERROR && frames.size() > 0)
            status = STATUS_OK;                  // truncated after whole frames: keep them
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** 0 means repeat forever. */
    public int getLoopCount() {
        return loopCount;
    }

    public Bitmap getFrame(int n) {
        // Out-of-range indices give null rather than throwing.
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    /** Delay of frame n in milliseconds, -1 when there is no such frame. */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    void readHeader() {
        StringBuilder id = new StringBuilder();
        // Reads "GIF87a" or "GIF89a"; only the "GIF" prefix is checked.
        for (int i = 0; i < 6; i++) id.append((char) read());
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packed = read();
        read();                                  // background index (disposal clears to transparent)
        read();                                  // pixel aspect ratio
        // The low 3 bits give the table size as 2 << n, e.g. 7 gives 256 entries and 0 gives 2.
        if ((packed & 0x80) != 0) gct = readColorTable(2 << (packed & 7));
    }

    void readGraphicControl() {
        read();                                  // block size
        int packed = read();
        // Bits 2 to 4 hold the disposal method and bit 0 the transparency flag, e.g. 0x09 gives
        // dispose 2 with transparency.
        dispose = (packed & 0x1c) >> 2;
        transparency = (packed & 1) != 0;
        int d = readShort();
        // Stored in hundredths of a second; values 0 and 1 become 100 ms, e.g. 5 gives 50 ms.
        delay = d < 2 ? 100 : d * 10;
        transIndex = read();
        read();                                  // terminator
    }

    void readImage() {
        ix = readShort();
        iy = readShort();
        iw = readShort();
        ih = readShort();
        int packed = read();
        boolean interlace = (packed & 0x40) != 0;
        // A local table applies to this image only; otherwise the global table is used, and with
        // neither the file is malformed.
        act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : gct;
        if (act == null) status = STATUS_FORMAT_ERROR;
        if (status != STATUS_OK) return;
        byte[] pixels = decodeImageData(iw * ih);
        // Skips any sub-blocks left after the LZW end code, up to the terminator.
        skip();
        if (status != STATUS_OK) return;

        // Allocated once and reused, so each frame is drawn over the previous result.
        if (canvas == null) canvas = new int[width * height];
        // The previous frame's disposal runs before drawing: 2 clears its rectangle, clipped to
        // the canvas, to transparent; 3 restores the snapshot.
        if (lastDispose == 2) {
            for (int y = Math.max(liy, 0); y < Math.min(liy + lih, height); y++)
                for (int x = Math.max(lix, 0); x < Math.min(lix + liw, width); x++)
                    canvas[y * width + x] = 0;
        } else if (lastDispose == 3 && saved != null) {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        // Snapshots the canvas before this frame paints, so the next frame can restore it.
        if (dispose == 3) saved = canvas.clone();

        int pass = 1, inc = 8, iline = 0;
        for (int i = 0; i < ih; i++) {
            int line = i;
            // Interlaced rows arrive in four passes: every 8th row from 0, every 8th from 4, every
            // 4th from 2, then every 2nd from 1. For ih = 5, rows go 0, 4, 2, 1, 3.
            if (interlace) {
                while (iline >= ih) {
                    pass++;
                    if (pass == 2) iline = 4;
                    else if (pass == 3) { iline = 2; inc = 4; }
                    else { iline = 1; inc = 2; }
                }
                line = iline;
                iline += inc;
            }
            line += iy;
            // Rows and columns outside the logical screen are dropped.
            if (line < 0 || line >= height) continue;
            int row = line * width;
            for (int x = 0, sx = i * iw; x < iw; x++, sx++) {
                int dx = ix + x;
                if (dx < 0 || dx >= width) continue;
                int idx = pixels[sx] & 0xff;
                // Transparent pixels leave whatever the canvas already shows.
                if (!(transparency && idx == transIndex)) canvas[row + dx] = act[idx];
            }
        }
        // The Bitmap gets its own pixels, so later changes to canvas don't alter earlier frames.
        frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
        delays.add(delay);

        lastDispose = dispose;
        lix = ix; liy = iy; liw = iw; lih = ih;
        // Control values reset, so a following image without a graphic-control block uses
        // defaults.
        dispose = 0;
        transparency = false;
        delay = 100;
    }

    /**
     * Decodes GIF variable-length LZW into npix palette indices. Codes are packed LSB-first across
     * sub-blocks into datum. Each code's string is pushed in reverse onto stack and popped one
     * pixel per loop pass. If data ends early, the remaining pixels stay index 0.
     */
    byte[] decodeImageData(int npix) {
        byte[] pixels = new byte[npix];
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        int dataSize = read();
        // For dataSize 8: clear is 256, end-of-information is 257, the first free code is 258, and
        // codes start at 9 bits.
        int clear = 1 << dataSize, eoi = clear + 1, available = clear + 2, oldCode = -1;
        int codeSize = dataSize + 1, codeMask = (1 << codeSize) - 1;
        // Single-pixel codes map to themselves; longer strings are built from prefix and suffix.
        for (int code = 0; code < clear && code < MAX_CODES; code++) suffix[code] = (byte) code;
        int datum = 0, bits = 0, count = 0, first = 0, top = 0, pi = 0, bi = 0;
        while (pi < npix) {
            if (top == 0) {
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        if (count <= 0) break;
                        bi = 0;
                    }
                    datum += (block[bi++] & 0xff) << bits;
                    bits += 8;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // A code beyond the next free one can't be valid, so decoding stops there, as at
                // the end code.
                if (code > available || code == eoi) break;
                if (code == clear) {
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a single pixel and adds no table entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = first = code;
                    continue;
                }
                int inCode = code;
                // A code that isn't in the table yet stands for the previous string plus its own
                // first pixel.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Walks the prefix chain back to a root code, pushing suffixes, so pixels pop out
                // in order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // When the next free code reaches a power of two, the width grows, e.g. at 512
                    // from 9 to 10 bits with mask 1023, up to 12 bits.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            pixels[pi++] = stack[--top];
        }
        return pixels;
    }

    /**
     * At end of stream or on an IO error, sets a format error and returns 0; callers check status
     * rather than the value.
     */
    int read() {
        try {
            int b = in.read();
            if (b >= 0) return b;
        } catch (IOException e) {
            // reported as a format error below
        }
        status = STATUS_FORMAT_ERROR;
        return 0;
    }

    int readShort() {
        // GIF shorts are little-endian: bytes 0x40 0x01 give 320.
        return read() | (read() << 8);
    }

    /**
     * Reads a length byte and then that many bytes into block; it returns the count read. A length
     * of 0 is the block terminator.
     */
    int readBlock() {
        blockSize = read();
        int n = 0;
        try {
            while (n < blockSize) {
                int c = in.read(block, n, blockSize - n);
                if (c < 0) break;
                n += c;
            }
        } catch (IOException e) {
            // short block below
        }
        if (n < blockSize) status = STATUS_FORMAT_ERROR;
        return n;
    }

    void skip() {
        do {
            readBlock();
        } while (blockSize > 0 && status == STATUS_OK);
    }

    /**
     * Converts n RGB triples into opaque ARGB. The table always has 256 entries, so any 8-bit
     * index stays in bounds, and unused entries stay 0.
     */
    int[] readColorTable(int n) {
        byte[] c = new byte[3 * n];
        int got = 0;
        try {
            while (got < c.length) {
                int r = in.read(c, got, c.length - got);
                if (r < 0) break;
                got += r;
            }
        } catch (IOException e) {
            // short table below
        }
        if (got < c.length) {
            status = STATUS_FORMAT_ERROR;
            return null;
        }
        int[] tab = new int[256];
        for (int i = 0, j = 0; i < n; i++)
            tab[i] = 0xff000000 | ((c[j++] & 0xff) << 16) | ((c[j++] & 0xff) << 8) | (c[j++] & 0xff);
        return tab;
    }
}
