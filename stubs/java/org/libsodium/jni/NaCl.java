// Stand-in for libsodium-jni: nothing native to load.
package org.libsodium.jni;

public class NaCl {
    private static final Sodium SODIUM = new Sodium();

    public static Sodium sodium() { return SODIUM; }
}
