/*
 * Encodes three 16×16 frames with AnimatedGifEncoder into a byte buffer, then reads them back with
 * GifDecoder and checks the frame count, each frame's delay, its size and its colours at sampled
 * pixels. Native graphics mode gives the Bitmaps real pixel storage, so setPixel and getPixel hold
 * the values written.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnimatedGifEncoderTest {
    /**
     * Each colour has alpha 0xff and differs from the others by far more than assertNear's
     * tolerance in every colour channel.
     */
    static final int[] COLOURS = {0xffe02010, 0xff10c040, 0xff2030e0};

    static void assertNear(int expected, int actual) {
        // Shifts 0, 8, 16 and 24 pick blue, green, red and alpha, and the mask drops the sign bits
        // that >> carries. For example, 0xffe02010 against 0xffe8200f passes (red differs by 8,
        // blue by 1), while a red of 0xe9 would fail.
        for (int shift = 0; shift < 32; shift += 8)
            assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                    Math.abs(((expected >> shift) & 0xff) - ((actual >> shift) & 0xff)) <= 8);
    }

    @Test
    public void encodedFramesDecodeWithSameCountDelaysAndColours() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AnimatedGifEncoder enc = new AnimatedGifEncoder();
        enc.setDelay(120);
        assertTrue(enc.start(out));
        for (int i = 0; i < 3; i++) {   // frame i: top half colour i, bottom half colour i+1
            Bitmap b = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 16; y++)
                for (int x = 0; x < 16; x++)
                    b.setPixel(x, y, COLOURS[(i + y / 8) % 3]);
            assertTrue(enc.addFrame(b));
        }
        assertTrue(enc.finish());

        GifDecoder dec = new GifDecoder();
        assertEquals(GifDecoder.STATUS_OK, dec.read(new ByteArrayInputStream(out.toByteArray())));
        assertEquals(3, dec.getFrameCount());
        for (int i = 0; i < 3; i++) {
            // setDelay was called once before start, so each frame must come back with the same
            // 120.
            assertEquals(120, dec.getDelay(i));
            Bitmap f = dec.getFrame(i);
            assertEquals(16, f.getWidth());
            assertEquals(16, f.getHeight());
            // Rows 7 and 8 sit on either side of the colour boundary and columns 0 and 15 are the
            // two edges, so a shifted or swapped half fails here.
            for (int y : new int[]{0, 7, 8, 15})
                for (int x : new int[]{0, 15})
                    assertNear(COLOURS[(i + y / 8) % 3], f.getPixel(x, y));
        }
    }
}
