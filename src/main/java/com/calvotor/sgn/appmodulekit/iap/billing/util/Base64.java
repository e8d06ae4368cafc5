package com.calvotor.sgn.appmodulekit.iap.billing.util;

/**
 * Base64 text for receipts and signatures: the standard alphabet, padded, with no line breaks.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
