/*
 * Reads a byte as unsigned: masking with 0xff turns -128 into 128.
 */
package com.starmicronics.starioextension;

class ByteUtil {
    private ByteUtil() {
    }

    static int toUnsignedInt(byte b) {
        return b & 0xff;
    }
}
