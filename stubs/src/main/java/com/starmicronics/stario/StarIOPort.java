/*
 * Stand-in for the port library's StarIOPort (that library can't be had here). It carries bytes to
 * and from the SimulatedPrinter attached under the port name, which stands in for the device.
 */
package com.starmicronics.stario;

import android.content.Context;

import java.util.Arrays;

public class StarIOPort {
    private final String portName;
    private final SimulatedPrinter printer;
    /** Bytes the printer has sent that the caller has not read yet. */
    private byte[] input = new byte[0];

    private StarIOPort(String portName, SimulatedPrinter printer) {
        this.portName = portName;
        this.printer = printer;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis, Context context)
            throws StarIOPortException {
        SimulatedPrinter printer = SimulatedPrinter.find(portName);
        if (printer == null) {
            throw new StarIOPortException("No printer answers on " + portName);
        }
        StarIOPort port = new StarIOPort(portName, printer);
        printer.open(port);
        return port;
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        port.printer.release(port);
    }

    public String getPortName() {
        return portName;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        byte[] reply = printer.receive(this, Arrays.copyOfRange(data, offset, offset + size));
        synchronized (this) {
            byte[] joined = Arrays.copyOf(input, input.length + reply.length);
            System.arraycopy(reply, 0, joined, input.length, reply.length);
            input = joined;
        }
    }

    /** Copies the bytes waiting, at most size of them, and returns their count; it does not block. */
    public int readPort(byte[] data, int offset, int size) throws StarIOPortException {
        printer.check(this);
        synchronized (this) {
            int count = Math.min(size, input.length);
            System.arraycopy(input, 0, data, offset, count);
            input = Arrays.copyOfRange(input, count, input.length);
            return count;
        }
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        byte[] reply = printer.receive(this, SimulatedPrinter.STATUS_REQUEST);
        StarPrinterStatus status = new StarPrinterStatus();
        status.rawLength = reply.length;
        if (reply.length == SimulatedPrinter.STATUS_LENGTH) {
            status.offline = (reply[0] & 0x08) != 0;
            status.coverOpen = (reply[0] & 0x20) != 0;
            status.compulsionSwitch = (reply[0] & 0x04) != 0;
            status.receiptPaperNearEmptyInner = (reply[3] & 0x04) != 0;
            status.receiptPaperEmpty = (reply[3] & 0x08) != 0;
        }
        return status;
    }
}
