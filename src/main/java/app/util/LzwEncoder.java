package app.util;

import java.io.IOException;
import java.io.OutputStream;

// LZW encoder for GIF image data
class LzwEncoder {

    int maxBits = 12; // max # bits/code
    /**
     * 12-bit codes allow 4096 entries. Once freeCode reaches this limit the table is cleared.
     */
    int maxTableSize = 1 << maxBits; // codes available before the table is reset
    /**
     * 5003 is prime. A hashKeys value of -1 marks a free slot, and codeTable holds the code stored
     * in the same slot.
     */
    int[] hashKeys = new int[5003]; // HashTable
    int[] codeTable = new int[5003];
    int hashSize = 5003; // hash table size (prime)
    int freeCode = 0; // first unused code value
    boolean clearPending = false; // set after the code table was reset
    int accumulator = 0;
    int bitCount = 0; // number of bits held in accumulator

    // masks for the low n bits of the accumulator
    int[] bitMasks = {
            0x0000, 0x0001, 0x0003, 0x0007, 0x000F,
            0x001F, 0x003F, 0x007F, 0x00FF,
            0x01FF, 0x03FF, 0x07FF, 0x0FFF,
            0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF
    };

    int codeSize; // number of bits/code
    int maxCode; // maximum code, given codeSize
    int initBits;
    int clearCode;
    int eofCode;
    private int imageWidth, imageHeight;
    private int pixelBits;  // bits/pixel, bitmap depth
    private byte[] pixels;

    private int bytesLeft;
    private int pixelPos;

    // Define the storage for the packet accumulator
    private byte[] byteBuffer;
    int bufferCount;

    // Set up the encoder for the given indexed pixels
    LzwEncoder(int width, int height, byte[] px, int colorDepth) {
        byteBuffer = new byte[256];
        bufferCount = 0;

        imageWidth = width;
        imageHeight = height;
        pixels = px;
        // GIF requires an initial code size of at least 2, so 1-bit images still use 2.
        pixelBits = Math.max(2, colorDepth);
    }

    // Add a character to the end of the current packet, and
    // flush the packet to the stream when it is full.

    void writeByte(byte byteValue, OutputStream outs) throws IOException {
        byteBuffer[bufferCount++] = byteValue;
        // Flushes at 254 so each sub-block fits the one-byte length that flushBuffer writes in
        // front of it.
        if (bufferCount >= 254) {
            flushBuffer(outs);
        }
    }

    // reset code table
    void resetTable(OutputStream outs) throws IOException {
        clearHash(hashSize);
        freeCode = clearCode + 2;
        // With clearPending set, outputCode writes the clear code at the old width and only then
        // drops back to initBits.
        clearPending = true;

        outputCode(clearCode, outs);
    }

    // clear hash table
    void clearHash(int hashSizeValue) {
        for (int i = 0; i < hashSizeValue; ++i) {
            hashKeys[i] = -1;
        }
    }

    // compress and write the pixel data
    void encodeLzw(int initCodeSize, OutputStream outs) throws IOException {
        initBits = initCodeSize;

        int i, fcode;
        clearPending = false;
        codeSize = initBits;
        maxCode = outputMaxCode(codeSize);

        // Example: 8-bit pixels give initCodeSize 9, clear code 256, end code 257 and first free
        // code 258.
        clearCode = 1 << (initBits - 1);
        eofCode = clearCode + 1;
        freeCode = clearCode + 2;

        bufferCount = 0; // clear packet

        int ent = readPixel();

        int hshift = 0;
        // 5003 doubles four times to pass 65536, so hshift ends as 4. (pixel << 4) ^ ent then
        // stays below 4096, inside the 5003 slots.
        for (fcode = hashSize; fcode < 65536; fcode *= 2) {
            ++hshift;
        }
        hshift = 8 - hshift; // set hash code range bound

        int hsize = hashSize; // local copy of hash size
        clearHash(hsize); // clear hash table

        outputCode(clearCode, outs);

        outer_loop:
        while ((i = readPixel()) != -1) {
            // Key for the pair (prefix code ent, next pixel i). It is unique because ent fits in
            // 12 bits.
            fcode = (i << maxBits) + ent;
            int hashCode = (i << hshift) ^ ent; // xor hashing

            if (hashKeys[hashCode] == fcode) {
                ent = codeTable[hashCode];
                continue;

            } else if (hashKeys[hashCode] >= 0) {
                // Probes backwards by a fixed step with wraparound. Slot 0 would give a step of
                // hsize and never move, so it steps by 1.
                int disp = hsize - hashCode; // secondary hash
                if (hashCode == 0) {
                    disp = 1;
                }
                do {
                    if ((hashCode -= disp) < 0) {
                        hashCode += hsize;
                    }

                    if (hashKeys[hashCode] == fcode) {
                        ent = codeTable[hashCode];
                        continue outer_loop;
                    }
                } while (hashKeys[hashCode] >= 0);
            }
            // No longer match: emit the prefix, restart from this pixel, and either record the new
            // string or clear the full table.
            outputCode(ent, outs);
            ent = i;
            if (freeCode < maxTableSize) {
                codeTable[hashCode] = freeCode++; // code -> hashtable
                hashKeys[hashCode] = fcode;
            } else {
                resetTable(outs);
            }
        }

        // Put out the final code.
        outputCode(ent, outs);
        // The end code also flushes any partial byte and the last packet.
        outputCode(eofCode, outs);
    }

    void encodeImage(OutputStream aOutput) throws IOException {
        // Write "initial code size" byte
        aOutput.write(pixelBits);

        // Encode and write pixel data
        bytesLeft = imageWidth * imageHeight;
        pixelPos = 0;
        encodeLzw(pixelBits + 1, aOutput);

        // write block terminator
        aOutput.write(0);
    }

    // Flush the packet to the stream, and reset the buffer pointer.

    void flushBuffer(OutputStream outs) throws IOException {
        if (bufferCount > 0) {
            outs.write(bufferCount);
            outs.write(byteBuffer, 0, bufferCount);
            bufferCount = 0;
        }
    }

    // Return the next pixel from the image

    private int readPixel() {
        // Returns -1 after imageWidth*imageHeight pixels. & 0xff reads each byte as unsigned
        // 0..255.
        if (bytesLeft == 0) {
            return -1;
        } else {
            --bytesLeft;
        }
        return pixels[pixelPos++] & 0xff;
    }

    // Outputs a GIF code word
    void outputCode(int i, OutputStream outs) throws IOException {
        // Keeps only the pending bitCount bits. Codes are packed least significant bit first.
        accumulator &= bitMasks[bitCount];

        if (bitCount > 0) {
            accumulator |= (i << bitCount);
        } else {
            accumulator = i;
        }
        bitCount += codeSize;
        while (bitCount >= 8) {            // store a byte or more in buffer
            writeByte((byte) (accumulator & 0xff), outs);
            accumulator >>= 8;
            bitCount -= 8;
        }

        // Width grows after a code is written once freeCode has passed maxCode, so the next code
        // is one bit wider: 9 bits up to 511, then 10. At 12 bits maxCode becomes 4096, so the
        // width never passes maxBits.
        if (freeCode > maxCode || clearPending) {
            if (clearPending) {
                maxCode = outputMaxCode(codeSize = initBits);
                clearPending = false;
            } else {
                ++codeSize;
                if (codeSize == maxBits) {
                    maxCode = maxTableSize;
                } else {
                    maxCode = outputMaxCode(codeSize);
                }
            }
        }

        if (i == eofCode) {
            while (bitCount > 0) {
                writeByte((byte) (accumulator & 0xff), outs);
                accumulator >>= 8;
                bitCount -= 8;
            }
            flushBuffer(outs);
        }
    }

    // Largest code that fits in nbits bits
    final int outputMaxCode(int nbits) {
        return (1 << nbits) - 1;
    }
}
