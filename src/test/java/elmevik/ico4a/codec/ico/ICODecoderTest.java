/*
 * Builds a two-entry ICO file in memory, a 3x3 PNG and a 2x2 32-bit DIB, and checks that
 * ICODecoder.read returns one Bitmap per entry, in directory order, with that entry's size and
 * pixel colours.
 */
package elmevik.ico4a.codec.ico;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Native graphics mode gives Bitmap real pixel storage, so PNG compression and getPixel act on
 * actual colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ICODecoderTest {
    @Test
    public void decodesPngAndBmpEntriesToBitmapsOfTheirSizeAndColours() throws Exception {
        Bitmap src = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        src.eraseColor(0xffffcc00);
        ByteArrayOutputStream pngOut = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
        byte[] png = pngOut.toByteArray();

        // 2x2 32-bit DIB: header with doubled height, BGRA rows bottom-up, then an all-zero AND mask.
        ByteBuffer dib = ByteBuffer.allocate(40 + 16 + 8).order(ByteOrder.LITTLE_ENDIAN);
        // Height 4 is twice the 2 rows because the mask follows the colour rows; image size 24 is
        // 16 colour bytes plus two 4-byte mask rows.
        dib.putInt(40).putInt(2).putInt(4).putShort((short) 1).putShort((short) 32).putInt(0).putInt(24)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        // Written little-endian, 0xff0000ff becomes bytes ff 00 00 ff, read as B, G, R, A: opaque
        // blue, the same int getPixel returns.
        dib.putInt(0xff0000ff).putInt(0xff0000ff);   // bottom row
        dib.putInt(0xff00ff00).putInt(0x80ff0000);   // top row

        // 6 header bytes plus two 16-byte directory entries is 38, where the first image starts.
        ByteBuffer ico = ByteBuffer.allocate(6 + 32 + png.length + dib.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) 2);
        int offset = 38;
        for (int[] e : new int[][]{{3, png.length}, {2, dib.capacity()}}) {
            ico.put((byte) e[0]).put((byte) e[0]).put((byte) 0).put((byte) 0).putShort((short) 1)
                    .putShort((short) 32).putInt(e[1]).putInt(offset);
            offset += e[1];
        }
        ico.put(png).put(dib.array());

        List<Bitmap> icons = ICODecoder.read(new ByteArrayInputStream(ico.array()));
        assertEquals(2, icons.size());
        Bitmap a = icons.get(0), b = icons.get(1);
        assertEquals(3, a.getWidth());
        assertEquals(3, a.getHeight());
        assertEquals(0xffffcc00, a.getPixel(1, 1));
        assertEquals(2, b.getWidth());
        assertEquals(2, b.getHeight());
        assertEquals(0xff00ff00, b.getPixel(0, 0));
        // Rows are stored bottom-up, so the first row written is y = 1.
        assertEquals(0xff0000ff, b.getPixel(0, 1));
        assertEquals(0xff0000ff, b.getPixel(1, 1));
        assertEquals(0x80, b.getPixel(1, 0) >>> 24);
    }
}
