/*
 * Widens a signed byte to its unsigned value, so -1 gives 255.
 */
package com.starmicronics.starioextension;

class ByteUtils {
    private ByteUtils() {
    }

    static int unsigned(byte b) {
        return b & 0xff;
    }
}
