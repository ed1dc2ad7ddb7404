package com.zenvitec.buzzscreen.bridge;

import android.os.Bundle;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.libsodium.jni.NaCl;
import org.libsodium.jni.Sodium;

/**
 * Context of sensitive data
 */
class CryptoContext {
    /**
     * Lazily created by getInstance(); every encrypt and decrypt path goes through this one shared
     * context.
     */
    private static volatile CryptoContext instance = null;

    private final Object counterLock = new Object();
    private final Object nonceLock = new Object();
    private final Object keyLock = new Object();
    /**
     * Changed only by advanceEpoch(), under counterLock, and sent to the peer in the handshake and
     * in every EncryptedBundle.
     */
    private Integer epoch;
    /**
     * Source of per-message sequence numbers; read and advanced only inside nextNonce() under
     * nonceLock.
     */
    private Integer nonceCounter;
    private CryptoKey privateKey;
    private CryptoKey peerPublicKey;
    private CryptoKey sessionKey;
    private CryptoKey publicKey;
    /**
     * Cleared to false whenever the epoch advances; updateFlag() reports changes to it.
     */
    private boolean stateFlag = false;

    private CryptoContext() {
        // Calling NaCl.sodium() loads the native libsodium library before any Sodium method in
        // this class runs.
        NaCl.sodium();
        epoch = 0;
        nonceCounter = 0;
    }

    /**
     * Gets instance (Singleton).
     *
     * @return the instance
     */
    static CryptoContext getInstance() {
        if (instance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating a context.
            synchronized (CryptoContext.class) {
                if (instance == null) instance = new CryptoContext();
            }
        }
        return instance;
    }

    /**
     * Determines whether library is integrated.
     *
     * @return true if library is integrated, false if library is not integrated
     */
    static boolean isLibraryIntegrated() {
        try {
            // Referencing Sodium.class makes the class load here, so a missing libsodium
            // dependency shows up as NoClassDefFoundError and is reported as false instead of
            // crashing later.
            Class c = Sodium.class;
            return true;
        } catch (NoClassDefFoundError err) {
            LogHelper.w("CryptoContext", "[isCryptoLibraryIntegrated] libsodium Library not integrated");
            return false;
        }
    }

    void generateKeyPair() {
        // A fresh 32-byte random Curve25519 secret, with its public key derived by base-point
        // multiplication; both keys are replaced together under keyLock.
        synchronized (keyLock) {
            byte[] publicKey = new byte[32];
            byte[] privateKey = new byte[32];
            Sodium.randombytes_buf(privateKey, privateKey.length);
            Sodium.crypto_scalarmult_curve25519_base(publicKey, privateKey);
            this.publicKey = new CryptoKey(publicKey);
            this.privateKey = new CryptoKey(privateKey);
            LogHelper.d("CryptoContext", "Key pair is generated");
        }
    }

    /**
     * Save the peer's public key
     * @param peerKey public key of the peer
     * @return true if given public key is different from last one, false if it is same
     */
    boolean setPeerKey(CryptoKey peerKey) {
        // Fast path without the lock for the common case of receiving the same key again. The lock
        // below rechecks, and true is returned even if another thread stored an equal key in
        // between.
        if (peerPublicKey != null && peerPublicKey.contentEquals(peerKey)) {
            return false;
        }
        synchronized (keyLock) {
            if (peerPublicKey == null || !peerPublicKey.contentEquals(peerKey)) { // If the key is not set by other thread
                peerPublicKey = peerKey;
            }
        }
        return true;
    }

    void deriveSessionKey() {
        // Needs privateKey and peerPublicKey to be set. The raw 32-byte X25519 shared secret is
        // used directly as the ChaCha20-Poly1305 key.
        byte[] sessionKey = new byte[32];
        if (Sodium.crypto_scalarmult_curve25519(sessionKey, privateKey.getBytes(), peerPublicKey.getBytes()) != 0) {
            LogHelper.w("CryptoContext", "Session key derivation failed");
            return;
        }
        synchronized (keyLock) {
            this.sessionKey = new CryptoKey(sessionKey);
            // After this, hasPrivateKey() is false, so each key pair yields at most one session
            // key.
            privateKey = null; // erase private key
        }
        LogHelper.d("CryptoContext", "Session key is generated");
    }

    /**
     * Encrypt the data with session key
     * @param nonce nonce for encryption
     * @param data data to encrypt
     * @return Encrypted data
     * @throws EncryptException when session key is not exists or encryption fails
     */
    CryptoKey encrypt(byte[] nonce, byte[] data) throws EncryptException {
        if (sessionKey == null) {
            throw new EncryptException("Failed to encrypt the message: No session key");
        }

        byte[] ad = new byte[0];
        // The empty array fills libsodium's unused nsec argument. The real 8-byte nonce goes in
        // the npub position that follows.
        byte[] npub = new byte[0];
        // The ciphertext is the input plus a 16-byte Poly1305 tag, so the buffer is sized to
        // fit it.
        byte[] encrypted = new byte[data.length + 16];
        int[] encryptedLength = new int[1];


        if (Sodium.crypto_aead_chacha20poly1305_encrypt(
                encrypted, encryptedLength,
                data, data.length, ad, ad.length,
                npub, nonce, sessionKey.getBytes()) != 0) {
            throw new EncryptException("Failed to encrypt the message");
        }

        // Trims the ciphertext to its reported length; CryptoKey is used here only as a byte
        // holder.
        return new CryptoKey(Arrays.copyOfRange(encrypted, 0, encryptedLength[0]));
    }

    private EncryptedBundle encryptBundle(byte[] internalData, Bundle messageBundle) throws EncryptException {
        // Both parts of one message are keyed by this sequence number, and the receiver rebuilds
        // the nonces from it in decryptBundle().
        int seq = nextNonce(); // Unique sequence no. is a good value for nonce
        byte[] nonce = Arrays.copyOf(BundleCodec.intToBytes(seq), 8); // Use first 64bits for nonce
        LogHelper.d("CryptoContext", "encryptBundle: " + seq);
        CryptoKey encryptedData, encryptedBundle;
        if (internalData != null) { // Encrypt internal data
            // Byte 6 tags the part: 1 for internal data, 2 for the bundle. This keeps the two
            // ciphertexts of one message from sharing a nonce. decryptBundle() must use the same
            // tags.
            nonce[6] = 1;
            encryptedData = CryptoContext.getInstance().encrypt(nonce, internalData);
        } else {
            encryptedData = null;
        }
        // Set after the internal-data encryption because the same nonce array is reused.
        nonce[6] = 2;
        encryptedBundle = CryptoContext.getInstance().encrypt(nonce, BundleCodec.bundleToBytes(messageBundle));
        if (encryptedData == null) {
            return new EncryptedBundle(CryptoContext.getInstance().getEpoch(), seq, encryptedBundle);
        } else {
            return new EncryptedBundle(CryptoContext.getInstance().getEpoch(), seq, encryptedData, encryptedBundle);
        }
    }

    /**
     * Encrypt a pair of string message and bundle
     * @param message message to send
     * @param messageBundle Bundle of data to send
     * @return Encrypted bundle that contains encrypted message and bundle
     * @throws EncryptException
     */
    EncryptedBundle encryptString(String message, Bundle messageBundle) throws EncryptException {
        byte[] internalData;
        try {
            // message must not be null.
            internalData = message.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new EncryptException("UnsupportedEncodingException");
        }
        return encryptBundle(internalData, messageBundle);
    }

    /**
     * Encrypt a pair of epoch and bundle
     * @param epoch epoch value to send
     * @param messageBundle Bundle of data to send
     * @return Encrypted bundle that contains encrypted message and bundle
     * @throws EncryptException
     */
    EncryptedBundle encryptWithEpoch(int epoch, Bundle messageBundle) throws EncryptException {
        // decryptWithEpoch() turns this part back into an int with bytesToInt().
        byte[] internalData = BundleCodec.intToBytes(epoch);
        return encryptBundle(internalData, messageBundle);
    }

    /**
     * Encrypt a bundle with no message
     * @param messageBundle Bundle of data to send
     * @return Encrypted bundle that contains encrypted message and bundle
     * @throws EncryptException
     */
    EncryptedBundle encryptPlainBundle(Bundle messageBundle) throws EncryptException {
        // With no internal part, the result carries only the bundle ciphertext. Decrypt it with
        // decryptToBundle().
        return encryptBundle(null, messageBundle);
    }

    /**
     * Decrypt encryptedData with the given nonce, using session key
     * @param encryptedData Encrypted bundle to decrypt
     * @return Decrypted data
     * @throws DecryptException
     */
    byte[] decrypt(byte[] encryptionNonce, CryptoKey encryptedData) throws DecryptException {
        // Fails when the tag does not verify, which happens with the wrong session key, the wrong
        // nonce or altered ciphertext. The output is never longer than the ciphertext.
        if (sessionKey == null) {
            throw new DecryptException("Failed to decrypt the message: No session key");
        }

        byte[] c = encryptedData.getBytes();
        byte[] ad = new byte[0];
        byte[] npub = new byte[0];
        byte[] decrypted = new byte[c.length];
        int[] decryptedLength = new int[1];


        if (Sodium.crypto_aead_chacha20poly1305_decrypt(
                decrypted, decryptedLength,
                npub, c, c.length,
                ad, ad.length,
                encryptionNonce, sessionKey.getBytes()) != 0) {
            throw new DecryptException("Failed to decrypt the message");
        }

        return Arrays.copyOfRange(decrypted, 0, decryptedLength[0]);
    }

    private Pair<byte[], Bundle> decryptBundle(EncryptedBundle encryptedBundle) throws DecryptException {
        int seq = encryptedBundle.getSequenceNumber();
        // Rebuilds the nonce exactly as encryptBundle() did from the sequence number; the part
        // tags below must match.
        byte[] nonce = Arrays.copyOf(BundleCodec.intToBytes(seq), 8); // Use first 64bits for nonce

        byte[] internalData;
        CryptoKey encryptedData = encryptedBundle.getIdBytes();
        if (encryptedData != null) { // Decrypt the internal data
            nonce[6] = 1;
            internalData = CryptoContext.getInstance().decrypt(nonce, encryptedData);
        } else {
            internalData = null;
        }
        nonce[6] = 2;
        byte[] decryptedBundle = CryptoContext.getInstance().decrypt(nonce, encryptedBundle.getDataBytes());
        return new Pair<>(internalData, BundleCodec.bytesToBundle(decryptedBundle));
    }

    /**
     * Decrypt an bundle into string message and bundle of data
     * @param encryptedBundle Encrypted bundle to decrypt
     * @return Pair of string message and bundle
     * @throws DecryptException when decrypting error occurs
     */
    Pair<String, Bundle> decryptMessage(EncryptedBundle encryptedBundle) throws DecryptException {
        Pair<byte[], Bundle> decryptedPair;
        try {
            decryptedPair = decryptBundle(encryptedBundle);
            String decryptedMessage = new String(decryptedPair.first, "UTF-8");
            return new Pair<>(decryptedMessage, decryptedPair.second);
        } catch (UnsupportedEncodingException e) {
            throw new DecryptException("UnsupportedEncodingException");
        }
    }

    /**
     * Decrypt an bundle into epoch and bundle of data
     * @param encryptedBundle Encrypted bundle to decrypt
     * @return Pair of epoch and bundle
     * @throws DecryptException when decrypting error occurs
     */
    Pair<Integer, Bundle> decryptWithEpoch(EncryptedBundle encryptedBundle) throws DecryptException {
        // Expects the internal part to hold the epoch written by encryptWithEpoch().
        Pair<byte[], Bundle> decryptedPair = decryptBundle(encryptedBundle);
        int epochValue = BundleCodec.bytesToInt(decryptedPair.first);
        return new Pair<>(epochValue, decryptedPair.second);
    }

    /**
     * Decrypt an bundle into bundle of data
     * @param encryptedBundle Encrypted bundle to decrypt
     * @return bundles of data
     * @throws DecryptException when decrypting error occurs
     */
    Bundle decryptToBundle(EncryptedBundle encryptedBundle) throws DecryptException {
        // Any internal part is still decrypted and authenticated, then discarded.
        Pair<byte[], Bundle> decryptedPair = decryptBundle(encryptedBundle);
        return decryptedPair.second;

    }

    /**
     * Reset all context and increase epoch
     */
    void reset() {
        resetAndAdvance(1);
    }

    /**
     * Reset all context and increase epoch by given delta
     */
    void resetAndAdvance(int epochDelta) {
        // The epoch advances before key generation because advanceEpoch() clears every key and
        // would wipe a pair made first.
        advanceEpoch(epochDelta);
        generateKeyPair();
    }

    /**
     * Reset all context and increase epoch
     */
    void advance() {
        // Leaves no key pair: publicKey stays null, so isAwaitingPeerKey() is false until
        // generateKeyPair() runs.
        advanceEpoch(1);
    }

    /**
     * Reset all context and increase epoch by given delta
     */
    void advanceEpoch(int epochDelta) {
        // The delta is not checked, so a negative value lowers the epoch.
        synchronized (keyLock) {
            privateKey = null;
            sessionKey = null;
            peerPublicKey = null;
            publicKey = null;
            stateFlag = false;
        }
        synchronized (counterLock) {
            epoch += epochDelta;
        }
    }

    /**
     * Determines whether session key is exists.
     *
     * @return true if session key is exists, false if session key is not exists
     */
    boolean hasSessionKey() {
        return sessionKey != null;
    }

    /**
     * Determines whether private key is exists.
     *
     * @return true if private key is exists, false if private key is not exists
     */
    boolean hasPrivateKey() {
        return privateKey != null;
    }

    boolean differsFromPublicKey(CryptoKey keyToCompare) {
        // Also true when no own key pair exists yet.
        return publicKey == null || !publicKey.contentEquals(keyToCompare);
    }

    boolean isAwaitingPeerKey() {
        // True between publishing our key pair and receiving the peer's key.
        return publicKey != null && peerPublicKey == null;
    }

    HandshakeBundle getHandshakeBundle() {
        // peerPublicKey may be null here, before the peer's key has arrived.
        HandshakeBundle handshakeBundle = new HandshakeBundle(epoch, publicKey, peerPublicKey);
        return handshakeBundle;
    }

    int getEpoch() {
        return epoch;
    }

    int getEpochDelta(final BaseBundle request) {
        // Positive when the request is ahead. For example, a request epoch of 7 against a local
        // epoch of 5 gives 2.
        return request.getEpoch() - epoch;
    }

    private int nextNonce() {
        synchronized (nonceLock) {
            int value = nonceCounter;
            // Values run from 0 to Integer.MAX_VALUE - 1, then wrap to 0, so the counter never
            // goes negative. For example, after MAX_VALUE - 1 the next value is 0.
            nonceCounter = (nonceCounter + 1) % Integer.MAX_VALUE;

            return value;
        }
    }

    /**
     * Updates the state flag
     *
     * @param keyState the state
     * @return true if the given state is different from last one
     */
    boolean updateFlag(boolean keyState) {
        synchronized (keyLock) {
            // For example, with the flag false, updateFlag(true) returns true, and calling
            // updateFlag(true) again returns false.
            boolean ret = stateFlag != keyState;
            stateFlag = keyState;
            return ret;
        }
    }

    static class EncryptException extends Exception {
        EncryptException(String message) {
            super(message);
        }
    }

    static class DecryptException extends Exception {
        DecryptException(String message) {
            super(message);
        }
    }
}
