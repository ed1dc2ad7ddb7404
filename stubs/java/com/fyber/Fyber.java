// Stand-in for Fyber SDK: session start (local no-op).
package com.fyber;

import android.app.Activity;

public class Fyber {
    public static Fyber with(String appId, Activity activity) {
        return new Fyber();
    }

    public Fyber withUserId(String userId) {
        return this;
    }

    public Fyber withSecurityToken(String token) {
        return this;
    }

    public void start() {
    }
}
