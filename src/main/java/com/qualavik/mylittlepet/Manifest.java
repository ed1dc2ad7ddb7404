/*
 * Holds string constants for permission names, referenced elsewhere in the app, for example when
 * registering the command receiver.
 */
package com.qualavik.mylittlepet;

public final class Manifest {
    public static final class permission {
        public static final String EXT_CMD = "com.qualavik.mylittlepet.EXT_CMD";
        public static final String USE_BRIDGE545216190427720 = "com.zenvitec.buzzscreen.permission.USE_BRIDGE545216190427720";
    }
}
