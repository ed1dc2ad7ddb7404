// Stand-in for Tapjoy SDK: a placement whose request yields one placeholder content (none while Tapjoy.fill is off);
// showing it reports shown, then, once Tapjoy's server has reported the view, dismissed.
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    final TJPlacementListener listener;
    final String placementName;
    boolean available;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.listener = listener;
        this.placementName = placementName;
    }

    public void requestContent() {
        Tapjoy.post(new Runnable() {
            public void run() {
                available = Tapjoy.fill;
                listener.onRequestSuccess(TJPlacement.this);
                if (available) listener.onContentReady(TJPlacement.this);
            }
        });
    }

    public boolean isContentAvailable() {
        return available;
    }

    public void showContent() {
        available = false;
        Tapjoy.post(new Runnable() {
            public void run() { listener.onContentShow(TJPlacement.this); }
        });
        Tapjoy.reward(placementName, new Runnable() {
            public void run() { listener.onContentDismiss(TJPlacement.this); }
        });
    }
}
