/*
 * Stand-in for the port library's StarIOPortException (that library can't be had here): the error
 * that every port call throws, with the library's error code (-100: the port is in use).
 */
package com.starmicronics.stario;

public class StarIOPortException extends Exception {
    private final int errorCode;

    public StarIOPortException(String message) {
        this(message, -1);
    }

    StarIOPortException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
