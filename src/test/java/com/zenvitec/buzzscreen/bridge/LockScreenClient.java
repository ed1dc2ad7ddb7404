/*
 * Plays the lock-screen package inside Robolectric. install registers a signed package with host
 * meta-data, a launcher activity, a bound MessengerService whose Handler calls handle, and a
 * content provider, and keeps the newest client in a static field for that provider. handle
 * answers the handshake with an X25519 key agreement that sets session and epoch, then opens each
 * later message, records it in received and replies to requests with a sealed activation flag.
 * seal and open both go through crypt, so the handshake must come first: session is null until
 * then. ask and post send the other way, into the host's service and receiver.
 */
package com.zenvitec.buzzscreen.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Pair;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.libsodium.jni.Sodium;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The lock-screen app, which isn't here, as the bridge meets it: an installed package signed with SIGNATURE, its
 * MessengerService (the handshake, then sealed requests and events), its shared data, and its own half of the crypto
 * (X25519 and ChaCha20-Poly1305 on the libsodium stand-in, the same nonces as CryptoContext).
 */
public class LockScreenClient {
    public static final String SIGNATURE = "30820122300d06092a864886f70d01010105000382010f00";
    /**
     * Static so the provider, which Robolectric creates with no reference to a client, can read
     * activated; each install replaces it.
     */
    static LockScreenClient installed;

    public final String pkg;
    /**
     * Names and bundles in arrival order; the name is null for a bundle sealed without one.
     */
    public final List<Pair<String, Bundle>> received = new ArrayList<>();
    public boolean activated, tamper;
    byte[] session;
    /**
     * Starting at 0x40000000 keeps its sequence numbers, and so its nonces, apart from the host's
     * while the host's stay below that value.
     */
    int epoch, seq = 0x40000000; // its nonces, apart from the host's

    /** Installs it as the client package the host names (R.string.l_app_package). */
    public static LockScreenClient install(Application app, String pkg) {
        LockScreenClient c = installed = new LockScreenClient(pkg);
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.signatures = new Signature[]{new Signature(SIGNATURE)};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("com.zenvitec.buzzscreen.sdk.host_client", "1");
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(pkg, pkg + ".LockScreenActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        ComponentName service = new ComponentName(pkg, "com.zenvitec.buzzscreen.bridge.MessengerService");
        // A bindService on the host side for this component receives the binder of a main-looper
        // Messenger whose callback is handle.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(service), service,
                new Messenger(new Handler(Looper.getMainLooper(), c::handle)).getBinder());
        // The provider's authority is the package name plus ".DataProvider".
        Robolectric.setupContentProvider(Data.class, pkg + ".DataProvider");
        return c;
    }

    LockScreenClient(String pkg) { this.pkg = pkg; }

    public void uninstall(Application app) {
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(pkg, pkg + ".LockScreenActivity"));
        shadowOf(app.getPackageManager()).removePackage(pkg);
    }

    boolean handle(Message m) {
        // A handshake carries a HandshakeBundle under this key; every other message carries an
        // EncryptedBundle.
        Object sent = m.getData().getSerializable(MsgSender.KEY_BUNDLE);
        Message answer;
        if (m.what == MsgSender.MSG_HANDSHAKE) {
            HandshakeBundle host = (HandshakeBundle) sent;
            // A fresh 32-byte secret each handshake; the base multiplication gives its public key,
            // and multiplying by the host's public key gives the 32-byte session key the host
            // derives from its own secret.
            byte[] secret = new byte[32], pub = new byte[32];
            Sodium.randombytes_buf(secret, 32);
            Sodium.crypto_scalarmult_curve25519_base(pub, secret);
            session = new byte[32];
            Sodium.crypto_scalarmult_curve25519(session, secret, host.getPublicKey().getBytes());
            // The host's epoch is kept and written into every bundle this client seals.
            epoch = host.getEpoch();
            answer = Message.obtain(null, MsgSender.MSG_HANDSHAKE);
            answer.getData().putSerializable(MsgSender.KEY_BUNDLE, new HandshakeBundle(epoch, new CryptoKey(pub), host.getPublicKey()));
        } else {
            // crypt throws IllegalStateException here if the tag does not verify.
            Pair<String, Bundle> opened = open((EncryptedBundle) sent);
            received.add(opened);
            // The deactivation event is recorded before the flag is cleared.
            if (opened.first.equals("EVENT_DEACTIVATE_CLIENT")) activated = false;
            // Events get no reply; only requests are answered.
            if (m.what != MsgSender.MSG_REQUEST) return true;
            Bundle reply = new Bundle();
            // Only request "2001" activates; any other request code sets activated back to false.
            activated = opened.first.equals("2001");
            reply.putBoolean("RESPONSE_CLIENT_ACTIVATED", activated);
            answer = Message.obtain(null, MsgSender.MSG_REQUEST);
            // The reply is sealed without a name, so only its data part is encrypted.
            answer.getData().putSerializable(MsgSender.KEY_BUNDLE, seal(null, reply));
        }
        try {
            m.replyTo.send(answer);
        } catch (Exception e) {
            // Send failures are rethrown unchecked so they surface from the looper instead of
            // being lost.
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The event it last received under that name, or null. */
    public Bundle event(String name) {
        // Searched from the end so the latest event of that name wins.
        for (int i = received.size() - 1; i >= 0; i--) if (received.get(i).first.equals(name)) return received.get(i).second;
        return null;
    }

    public Pair<String, Bundle> open(EncryptedBundle sealed) {
        // Name and data share the sequence number but use parts 1 and 2, so their nonces differ.
        byte[] name = sealed.getIdBytes() == null ? null : crypt(false, sealed.getSequenceNumber(), 1, sealed.getIdBytes().getBytes());
        Bundle data = BundleCodec.bytesToBundle(crypt(false, sealed.getSequenceNumber(), 2, sealed.getDataBytes().getBytes()));
        return new Pair<>(name == null ? null : new String(name, StandardCharsets.UTF_8), data);
    }

    /** Sealed as CryptoContext seals: the name (if any) and the bundle, each with the sequence number's nonce and its tag. */
    public EncryptedBundle seal(String name, Bundle data) {
        // Post-increment: the first seal uses 0x40000000, the next 0x40000001.
        int s = seq++;
        byte[] body = crypt(true, s, 2, BundleCodec.bundleToBytes(data));
        // Flips the lowest bit of the first ciphertext byte, so the receiver's tag check fails;
        // the name is left intact.
        if (tamper) body[0] ^= 1;
        return name == null ? new EncryptedBundle(epoch, s, body)
                : new EncryptedBundle(epoch, s, crypt(true, s, 1, name.getBytes(StandardCharsets.UTF_8)), body);
    }

    byte[] crypt(boolean seal, int s, int part, byte[] in) {
        // copyOf pads or cuts the integer's bytes to the 8-byte nonce; the output has room for the
        // 16-byte tag, so sealing 10 bytes gives 26, and opening 26 gives 10 after trimming.
        byte[] nonce = Arrays.copyOf(BundleCodec.intToBytes(s), 8), out = new byte[in.length + 16];
        // Byte 6 holds the part, keeping the name's and data's nonces distinct under one key and
        // sequence number.
        nonce[6] = (byte) part;
        int[] len = new int[1];
        // No additional data is authenticated; a non-zero return means failure, on decrypt a tag
        // mismatch.
        int failed = seal ? Sodium.crypto_aead_chacha20poly1305_encrypt(out, len, in, in.length, new byte[0], 0, new byte[0], nonce, session)
                : Sodium.crypto_aead_chacha20poly1305_decrypt(out, len, new byte[0], in, in.length, new byte[0], 0, nonce, session);
        if (failed != 0) throw new IllegalStateException("does not open");
        // Trims to the length the library reports, which drops the unused tag room when opening.
        return Arrays.copyOf(out, len[0]);
    }

    /** Its shared data (DataStorage reads it remotely): whether it is activated. */
    public static class Data extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(new String[]{"key", "value"});
            // Only this key gets a row, with activated as "true" or "false"; any other key gives
            // an empty cursor.
            if ("ds_local_sync_CLIENT_ACTIVATED".equals(uri.getLastPathSegment())) c.addRow(new Object[]{uri.getLastPathSegment(), String.valueOf(installed.activated)});
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return uri; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Asks the host's MessengerService, as the lock-screen app binds it; the answer, opened. */
    public Bundle ask(int code, Bundle data) throws Exception {
        // A one-element array so the reply callback can hand its result out.
        Bundle[] answer = new Bundle[1];
        Message m = Message.obtain(null, MsgSender.MSG_REQUEST);
        m.getData().putSerializable(MsgSender.KEY_BUNDLE, seal(String.valueOf(code), data));
        m.replyTo = new Messenger(new Handler(Looper.getMainLooper(), r -> {
            // Only the data is returned; the reply's name, if any, is dropped.
            answer[0] = open((EncryptedBundle) r.getData().getSerializable(MsgSender.KEY_BUNDLE)).second;
            return true;
        }));
        // A fresh host MessengerService is built on each call; the message must be sealed with a
        // session key the host shares, so a handshake has to precede it.
        new Messenger(Robolectric.buildService(MessengerService.class).create().get().onBind(new Intent())).send(m);
        // Delivers both the request and the reply before returning; without it the answer would
        // still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    /** Sends the host's EventReceiver an event, as the lock-screen app broadcasts it. */
    public void post(String event, Bundle data) {
        // The explicit class name targets the host's receiver; the event's name travels sealed as
        // part 1.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent().setClassName(RuntimeEnvironment.getApplication(),
                "com.zenvitec.buzzscreen.bridge.EventReceiver").putExtra(MsgSender.KEY_BUNDLE, seal(event, data)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
