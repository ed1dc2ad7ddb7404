/*
 * Sends one request, code 2001 with a user id, from the host through MsgSender to the test's
 * LockScreenClient, which handshakes, opens and records it, and answers with a sealed activation
 * flag. The listener collects answers and fail reasons in arrival order. The test then checks that
 * sealed bytes do not contain the plaintext and that the client's session key opens them, and
 * finally that an answer with one flipped bit reaches the listener as REMOTE_ERROR.
 */
package com.zenvitec.buzzscreen.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge's sealed messages (CryptoContext, EncryptedBundle) between the host and the lock-screen app's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CryptoContextTest {
    @Test
    public void aRequestTravelsSealedBothWaysAndATamperedAnswerIsRefused() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LockScreenClient client = LockScreenClient.install(app, "com.zenvitec.buzzscreen.client");
        List<Object> heard = new ArrayList<>();
        Request.OnResponseListener listener = new Request.OnResponseListener() {
            @Override public void onResponse(Bundle answer) { heard.add(answer); }
            @Override public void onFail(Request.FailReason reason) { heard.add(reason); }
        };
        Bundle data = new Bundle();
        data.putString("KEY_USER_ID", "100001");
        new MsgSender(app, client.pkg).send(new Request(2001, data, listener));
        // Runs the queued handshake, request and reply on the main looper; without it nothing has
        // been received yet.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2001", client.received.get(0).first);
        assertEquals("100001", client.received.get(0).second.getString("KEY_USER_ID"));
        assertTrue(((Bundle) heard.get(0)).getBoolean("RESPONSE_CLIENT_ACTIVATED"));
        // what travels is sealed: the text is not in it, and only the session key opens it
        EncryptedBundle sealed = CryptoContext.getInstance().encryptString("2001", data);
        // ISO_8859_1 maps each byte to exactly one char, so searching for the ASCII digits checks
        // the raw bytes.
        assertFalse(new String(sealed.getDataBytes().getBytes(), StandardCharsets.ISO_8859_1).contains("100001"));
        // This only opens because the client's session key, agreed in the handshake above, equals
        // the host's.
        assertEquals("100001", client.open(sealed).second.getString("KEY_USER_ID"));
        // a tampered answer is refused
        client.tamper = true;
        new MsgSender(app, client.pkg).send(new Request(2001, data, listener));
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 because the first answer is at index 0; the flipped bit fails the tag check when
        // the host opens the reply.
        assertEquals(Request.FailReason.REMOTE_ERROR, heard.get(1));
    }
}
