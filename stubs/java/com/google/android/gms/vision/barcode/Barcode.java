/*
 * Stand-in for play-services-vision's Barcode (com.google.android.gms.vision.barcode), which needs
 * Google Play services on the device: one decoded barcode with the fields JobFragment reads
 * (displayValue, email.address) and the format constants BarcodeDetector.Builder takes.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int ALL_FORMATS = 0;
    public static final int CODE_128 = 1;
    public static final int CODE_39 = 2;
    public static final int CODE_93 = 4;
    public static final int CODABAR = 8;
    public static final int DATA_MATRIX = 16;
    public static final int EAN_13 = 32;
    public static final int EAN_8 = 64;
    public static final int ITF = 128;
    public static final int QR_CODE = 256;
    public static final int UPC_A = 512;
    public static final int UPC_E = 1024;
    public static final int PDF417 = 2048;
    public static final int AZTEC = 4096;

    /** One of the format constants above. */
    public int format;
    /** The text encoded in the barcode, as read. */
    public String rawValue;
    /** The text to show: the address for an email barcode, else rawValue. */
    public String displayValue;
    /** Set only when the barcode holds an email address (e.g. "mailto:..."). */
    public Email email;

    public Barcode() {
    }

    @Override
    public String toString() {
        return "Barcode{format=" + format + ", rawValue=" + rawValue + "}";
    }

    public static class Email {
        public String address;
        public String subject;
        public String body;

        public Email() {
        }
    }
}
