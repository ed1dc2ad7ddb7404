// Stand-in for the bridge SDK's BundleCodec: ints as 4 big-endian bytes, Bundles via Parcel marshalling.
package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;
import android.os.Parcel;

import java.nio.ByteBuffer;

public class BundleCodec {
    public static byte[] intToBytes(int value) { return ByteBuffer.allocate(4).putInt(value).array(); }

    public static int bytesToInt(byte[] bytes) { return ByteBuffer.wrap(bytes).getInt(); }

    public static byte[] bundleToBytes(Bundle bundle) {
        Parcel p = Parcel.obtain();
        try {
            p.writeBundle(bundle);
            return p.marshall();
        } finally {
            p.recycle();
        }
    }

    public static Bundle bytesToBundle(byte[] bytes) {
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(bytes, 0, bytes.length);
            p.setDataPosition(0);
            return p.readBundle(BundleCodec.class.getClassLoader());
        } finally {
            p.recycle();
        }
    }
}
