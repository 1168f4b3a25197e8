package com.starmicronics.starioextension.commandbuilder;

import java.util.List;

class CommandBufferUtil {

    /**
     * Adds the bytes to the buffer as one entry.
     */
    static void appendBytes(List buffer, byte[] value) {
        buffer.add(value);
    }
}
