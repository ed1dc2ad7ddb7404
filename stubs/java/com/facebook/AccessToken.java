// Stand-in for Facebook SDK: a local access token of the signed-in local account.
package com.facebook;

import android.content.Intent;

public class AccessToken {
    final String userId, name;
    private final String token;

    public AccessToken(String token, String userId, String name) {
        this.token = token;
        this.userId = userId;
        this.name = name;
    }

    /** Local account from the login result's extras "id" and "name", else a fixed test account. */
    static AccessToken local(Intent data) {
        String id = data != null && data.hasExtra("id") ? data.getStringExtra("id") : "local-fb-user";
        String name = data != null && data.hasExtra("name") ? data.getStringExtra("name") : "Local Tester";
        return new AccessToken("local-fb-token-" + id, id, name);
    }

    public String getToken() { return token; }
}
