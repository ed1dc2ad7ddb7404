// Stand-in for the bridge SDK's BaseBundle: a serializable message carrying the sender's epoch.
package com.zenvitec.buzzscreen.bridge;

import java.io.Serializable;

public class BaseBundle implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int epoch;

    public BaseBundle(int type) { this.epoch = type; }

    public int getEpoch() { return epoch; }
}
