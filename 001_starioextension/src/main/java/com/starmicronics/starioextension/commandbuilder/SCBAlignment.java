/*
 * Appends one alignment command to a command list, in either the ESC GS a byte form or the ESC a
 * form. Both forms map Left, Center and Right to 0x30, 0x31 and 0x32.
 */
package com.starmicronics.starioextension.commandbuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SCBAlignment {

    public enum Position {
        Left,
        Center,
        Right
    }

    static void appendGsAlignment(List buffer, Position position) {
        // The map is rebuilt on every call; a null position finds no entry, and the byte cast then
        // throws NullPointerException.
        Map gsPositions = new HashMap() {{
            put(Position.Left, (byte)0x30);
            put(Position.Center, (byte)0x31);
            put(Position.Right, (byte)0x32);
        }};

        byte[] command = new byte[] {
                0x1b, 0x1d, 0x61, (byte)gsPositions.get(position)
        };

        buffer.add(command);
    }

    static void appendEscAlignment(List buffer, Position position) {
        Map escPosPositions = new HashMap() {{
            put(Position.Left, (byte) 0x30);
            put(Position.Center, (byte) 0x31);
            put(Position.Right, (byte) 0x32);
        }};

        byte[] command = new byte[] {
                0x1b, 0x61, (byte) escPosPositions.get(position)
        };

        buffer.add(command);
    }
}
