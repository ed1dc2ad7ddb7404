// Stand-in for the bridge SDK's CryptoKey: an immutable-by-convention holder of key or cipher bytes.
package com.zenvitec.buzzscreen.bridge;

import java.io.Serializable;
import java.util.Arrays;

public class CryptoKey implements Serializable {
    private static final long serialVersionUID = 1L;
    private final byte[] bytes;

    public CryptoKey(byte[] bytes) { this.bytes = bytes; }

    public byte[] getBytes() { return bytes; }

    public boolean contentEquals(CryptoKey other) { return other != null && Arrays.equals(bytes, other.bytes); }
}
