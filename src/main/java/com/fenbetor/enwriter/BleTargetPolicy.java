/*
 * Holds the single peer address BleSender may connect to and checks scanned addresses against it
 * after normalizing their letter case.
 */
package com.fenbetor.enwriter;

import java.util.Locale;

/** Lab filter; accepts only the exact pinned peer address. */
public final class BleTargetPolicy {
    public static final String PINNED_PUBLIC_ADDRESS = "28:84:85:69:11:D1";
    public static final String EXPECTED_NAME = "EN-TEST-6911D0";

    private BleTargetPolicy() {}

    /**
     * Accepts only six colon-separated hex pairs and uppercases them, so a lowercase form matches
     * the pinned value; null or any other shape yields null.
     */
    public static String canonicalAddress(String address) {
        if (address == null
                || !address.matches("[0-9A-Fa-f]{2}(:[0-9A-Fa-f]{2}){5}"))
            return null;
        return address.toUpperCase(Locale.ROOT);
    }

    public static boolean allowsAddress(String address) {
        return PINNED_PUBLIC_ADDRESS.equals(canonicalAddress(address));
    }

    /** Expected lab-board name for the pinned address; not identity authentication. */
    static String mediaVerificationSerial() {
        return PINNED_PUBLIC_ADDRESS.equals("28:84:85:69:11:D1")
                ? EXPECTED_NAME : null;
    }
}
