// Stand-in for libsodium-jni: the called functions on BouncyCastle (X25519, original ChaCha20-Poly1305 AEAD).
package org.libsodium.jni;

import org.bouncycastle.crypto.engines.ChaChaEngine;
import org.bouncycastle.crypto.macs.Poly1305;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.math.ec.rfc7748.X25519;
import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.Pack;

import java.security.SecureRandom;

public class Sodium {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void randombytes_buf(byte[] buf, int size) {
        byte[] r = new byte[size];
        RANDOM.nextBytes(r);
        System.arraycopy(r, 0, buf, 0, size);
    }

    public static int crypto_scalarmult_curve25519_base(byte[] q, byte[] n) {
        X25519.scalarMultBase(n, 0, q, 0);
        return 0;
    }

    public static int crypto_scalarmult_curve25519(byte[] q, byte[] n, byte[] p) {
        return X25519.calculateAgreement(n, 0, p, 0, q, 0) ? 0 : -1;
    }

    public static int crypto_aead_chacha20poly1305_encrypt(byte[] c, int[] clen, byte[] m, int mlen,
            byte[] ad, int adlen, byte[] nsec, byte[] npub, byte[] k) {
        ChaChaEngine chacha = new ChaChaEngine();
        Poly1305 mac = init(chacha, npub, k);
        chacha.processBytes(m, 0, mlen, c, 0);
        tag(mac, ad, adlen, c, mlen, c, mlen);
        if (clen != null) clen[0] = mlen + 16;
        return 0;
    }

    public static int crypto_aead_chacha20poly1305_decrypt(byte[] m, int[] mlen, byte[] nsec, byte[] c, int clen,
            byte[] ad, int adlen, byte[] npub, byte[] k) {
        if (mlen != null) mlen[0] = 0;
        if (clen < 16) return -1;
        int n = clen - 16;
        ChaChaEngine chacha = new ChaChaEngine();
        byte[] t = new byte[16];
        tag(init(chacha, npub, k), ad, adlen, c, n, t, 0);
        if (!Arrays.constantTimeAreEqual(16, t, 0, c, n)) return -1;
        chacha.processBytes(c, 0, n, m, 0);
        if (mlen != null) mlen[0] = n;
        return 0;
    }

    // Poly1305 keyed with the first 32 bytes of keystream block 0; the engine then stands at block 1.
    private static Poly1305 init(ChaChaEngine chacha, byte[] npub, byte[] k) {
        chacha.init(true, new ParametersWithIV(new KeyParameter(k, 0, 32), npub, 0, 8));
        byte[] block0 = new byte[64];
        chacha.processBytes(block0, 0, 64, block0, 0);
        Poly1305 mac = new Poly1305();
        mac.init(new KeyParameter(block0, 0, 32));
        return mac;
    }

    // Original construction: tag over ad || le64(adlen) || c || le64(clen).
    private static void tag(Poly1305 mac, byte[] ad, int adlen, byte[] c, int clen, byte[] out, int off) {
        mac.update(ad, 0, adlen);
        mac.update(Pack.longToLittleEndian((long) adlen), 0, 8);
        mac.update(c, 0, clen);
        mac.update(Pack.longToLittleEndian((long) clen), 0, 8);
        mac.doFinal(out, off);
    }
}
