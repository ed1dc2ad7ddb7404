// Stand-in for the bridge SDK's HandshakeBundle: the epoch plus own and peer public keys.
package com.zenvitec.buzzscreen.bridge;

public class HandshakeBundle extends BaseBundle {
    private static final long serialVersionUID = 1L;
    private final CryptoKey publicKey, peerPublicKey;

    public HandshakeBundle(int epoch, CryptoKey publicKey, CryptoKey peerPublicKey) {
        super(epoch);
        this.publicKey = publicKey;
        this.peerPublicKey = peerPublicKey;
    }

    public CryptoKey getPublicKey() { return publicKey; }

    public CryptoKey getPeerPublicKey() { return peerPublicKey; }
}
