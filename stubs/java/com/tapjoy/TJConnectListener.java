// Stand-in for Tapjoy SDK: connect callbacks.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
