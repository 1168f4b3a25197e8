/*
 * Simulated receipt printer: stands in for the device behind a StarIOPort, which can't be had
 * here. A caller attaches one under a port name and sets its state; every reply is computed from
 * that state. Bytes that are no command it knows are print data, kept for the caller to read.
 */
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimulatedPrinter {
    public enum Paper {
        Ready,
        NearEmpty,
        Empty
    }

    static final byte[] STATUS_REQUEST = new byte[] { 0x1b, 0x06, 0x01 };
    static final int STATUS_LENGTH = 4;

    private static final Map<String, SimulatedPrinter> attached = new HashMap<>();

    private final String key;
    private boolean poweredOn = true;
    private boolean answering = true;
    private boolean online = true;
    private boolean coverOpen = false;
    private boolean drawerSwitch = false;
    private Paper paper = Paper.Ready;
    private boolean barcodeReaderConnected = false;
    private final ArrayDeque<byte[]> scans = new ArrayDeque<>();
    private final ByteArrayOutputStream printData = new ByteArrayOutputStream();
    /** The port that holds this printer; null while none does, or once it has been cut off. */
    private StarIOPort openPort = null;

    private SimulatedPrinter(String key) {
        this.key = key;
    }

    /** Attaches a printer, switched on, online and ready, under the port name (any case). */
    public static SimulatedPrinter attach(String portName) {
        SimulatedPrinter printer = new SimulatedPrinter(portName.toLowerCase(Locale.ENGLISH));
        synchronized (attached) {
            attached.put(printer.key, printer);
        }
        return printer;
    }

    static SimulatedPrinter find(String portName) {
        synchronized (attached) {
            return attached.get(portName.toLowerCase(Locale.ENGLISH));
        }
    }

    /** Takes the printer away: its port stops answering and the name has no printer. */
    public void detach() {
        synchronized (attached) {
            attached.remove(key, this);
        }
        setPoweredOn(false);
    }

    /** Switching off cuts off the port that is open; it stays dead after the printer is back. */
    public synchronized void setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
        if (!poweredOn) {
            openPort = null;
        }
    }

    /** A printer that is on but not answering takes every write and replies nothing. */
    public synchronized void setAnswering(boolean answering) {
        this.answering = answering;
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
    }

    public synchronized void setDrawerSwitch(boolean drawerSwitch) {
        this.drawerSwitch = drawerSwitch;
    }

    public synchronized void setPaper(Paper paper) {
        this.paper = paper;
    }

    public synchronized void setBarcodeReaderConnected(boolean barcodeReaderConnected) {
        this.barcodeReaderConnected = barcodeReaderConnected;
    }

    /** Queues the bytes of one scan, to be read by the barcode data command. */
    public synchronized void queueScan(byte[] data) {
        scans.add(data.clone());
    }

    /** All print data received so far. */
    public synchronized byte[] getPrintData() {
        return printData.toByteArray();
    }

    synchronized void open(StarIOPort port) throws StarIOPortException {
        if (!poweredOn) {
            throw new StarIOPortException("The printer is off");
        }
        if (openPort != null) {
            throw new StarIOPortException("The port is in use", -100);
        }
        openPort = port;
    }

    synchronized void release(StarIOPort port) {
        if (openPort == port) {
            openPort = null;
        }
    }

    synchronized void check(StarIOPort port) throws StarIOPortException {
        if (openPort != port) {
            throw new StarIOPortException("The printer does not answer");
        }
    }

    /** Takes one write from the port and returns the printer's reply to it. */
    synchronized byte[] receive(StarIOPort port, byte[] data) throws StarIOPortException {
        check(port);

        if (!answering) {
            return new byte[0];
        }

        if (Arrays.equals(data, STATUS_REQUEST)) {
            byte first = (byte) ((online ? 0 : 0x08) | (coverOpen ? 0x20 : 0) | (drawerSwitch ? 0x04 : 0));
            byte last = (byte) (paper == Paper.Empty ? 0x08 : paper == Paper.NearEmpty ? 0x04 : 0);
            return new byte[] { first, 0, 0, last };
        }

        if (isBarcodeCommand(data, 0x31)) {
            byte state = (byte) ((barcodeReaderConnected ? 0x02 : 0) | (scans.isEmpty() ? 0 : 0x01));
            return new byte[] { 0x1b, 0x1d, 0x42, 0x31, state };
        }

        if (isBarcodeCommand(data, 0x32)) {
            byte[] scan = scans.isEmpty() ? new byte[0] : scans.poll();
            byte[] reply = Arrays.copyOf(new byte[] { 0x1b, 0x1d, 0x42, 0x32,
                    (byte) (scan.length % 256), (byte) (scan.length / 256) }, 6 + scan.length);
            System.arraycopy(scan, 0, reply, 6, scan.length);
            return reply;
        }

        if (!isBarcodeCommand(data, 0x33) && !Arrays.equals(data, new byte[] { 0x1b, 0x1e, 0x61, 0x00 })) {
            printData.write(data, 0, data.length);
        }
        return new byte[0];
    }

    private static boolean isBarcodeCommand(byte[] data, int last) {
        return Arrays.equals(data, new byte[] { 0x1b, 0x1d, 0x42, (byte) last });
    }
}
