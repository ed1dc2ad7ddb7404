/*
 * Holds a bundle type, a sequence number, optional id bytes and data bytes, taken either as raw
 * arrays or from CryptoKey objects.
 */
package com.zenvitec.buzzscreen.bridge;

class EncryptedBundle extends BaseBundle {

    private static final long serialVersionUID = 1L;

    private final int sequenceNumber;
    private byte [] idBytes;
    private byte [] dataBytes;

    EncryptedBundle(int type, int sequenceNumber, CryptoKey data) {
        this(type, sequenceNumber, data.getBytes());
    }

    EncryptedBundle(int type, int sequenceNumber, CryptoKey id, CryptoKey data) {
        this(type, sequenceNumber, id.getBytes(), data.getBytes());
    }

    EncryptedBundle(int type, int sequenceNumber, byte [] dataBytes) {
        super(type);
        this.sequenceNumber = sequenceNumber;
        this.dataBytes = dataBytes;
    }

    EncryptedBundle(int type, int sequenceNumber, byte [] idBytes, byte [] dataBytes) {
        super(type);
        this.sequenceNumber = sequenceNumber;
        this.idBytes = idBytes;
        this.dataBytes = dataBytes;
    }

    int getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Returns null when built without an id; otherwise, like getDataBytes, wraps the stored array
     * in a new CryptoKey on each call.
     */
    CryptoKey getIdBytes() {
        return idBytes == null ? null : new CryptoKey(idBytes);
    }

    CryptoKey getDataBytes() {
        return new CryptoKey(dataBytes);
    }
}
