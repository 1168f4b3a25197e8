/*
 * Keeps a printer port open and reports accessory, printer, cash drawer and barcode reader changes
 * to a listener as callbacks. connect() registers USB and Bluetooth receivers and opens the port,
 * and opening starts a status poll thread, a barcode poll thread or both, depending on the Type.
 * The poll threads and the reconnect thread share the port and the Status fields under the
 * manager's monitor. They post EventDispatcher runnables to a Handler, so the listener runs on the
 * thread that built the manager. When a receiver sees the device leave, the port closes and
 * ReconnectThread retries every 5 s until an open succeeds or it is stopped.
 */
package com.starmicronics.starioextension.starioextmanager;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

public class StarIoExtManager
{
    //==========================================

    private StarIoExtManagerEvents listener = null;

    /**
     * The listener can be set or replaced at any time. Each event goes to whichever listener is
     * set when its dispatcher runs, not the one set when it was posted.
     */
    public synchronized void setListener(StarIoExtManagerListener listener)
    {
        this.listener = listener;
    }

    //==========================================

    private Type type;

    /**
     * Passed to StarIOPort.getPort on each open. The Bluetooth receiver also compares the text
     * after its first three characters with the device's name and address.
     */
    private String portName;
    private String portSettings;
    private int timeoutMillis;
    private Context context;

    /**
     * Non-null only while open: openPort sets it, and closePort releases it and clears it. The
     * poll threads read it under the manager's monitor and stop when it is null.
     */
    private StarIOPort port = null;

    /**
     * True from connect() until disconnect() or a failed connect() runs closePort(true). A device
     * removal leaves it true, so the receivers stay registered while reconnecting. EventDispatcher
     * drops every event while it is false.
     */
    private boolean connected = false;

    /**
     * Each field holds the last state a poll thread saw, so an event is posted only when a state
     * changes. All of them go back to Invalid on any close, so the first poll after a reopen posts
     * every state again.
     */
    private Status printerOnlineStatus = Status.Invalid;
    private Status printerPaperReadyStatus = Status.Invalid;
    private Status printerCoverOpenStatus = Status.Invalid;
    private Status cashDrawerOpenStatus = Status.Invalid;
    private Status barcodeReaderConnectStatus = Status.Invalid;

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the manager, and
     * that thread must have a Looper. All listener callbacks run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Compared with the status's compulsionSwitch flag, and the drawer is reported open when the
     * two are equal. With false, a cleared switch means open.
     */
    private boolean cashDrawerOpenActiveHigh = true;

    /**
     * Started by a receiver after a removal. A new one is started only when none is running.
     */
    private ReconnectThread reconnectThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderThread barcodeReaderThread = null;

    public static final String VERSION = "StarIoExtManager_V0.3.0";

    //==========================================

    public enum Type
    {
        /**
         * Polls printer status only.
         */
        Standard,
        /**
         * Polls both printer status and the barcode reader.
         */
        WithBarcodeReader,
        /**
         * Polls only the barcode reader, so the four printer status fields stay Invalid.
         */
        OnlyBarcodeReader
    }

    /**
     * One value for each listener callback; EventDispatcher maps each value to its method.
     */
    private enum EventType
    {
        PrinterImpossible,
        AccessoryConnect,
        /**
         * Posted when connect() cannot open the port, and dispatched to
         * didAccessoryConnectFailure.
         */
        AccessoryConnectFairer,
        AccessoryDisconnect,
        PrinterOnline,
        PrinterOffline,
        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,
        PrinterCoverOpen,
        PrinterCoverClose,
        CashDrawerOpen,
        CashDrawerClose,
        BarcodeReaderImpossible,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect,
        BarcodeDataReceive,
    }

    /**
     * Invalid means the state has not been polled since the last open or close. Impossible means
     * the last poll got no usable reply.
     */
    public enum Status
    {
        Invalid,
        Impossible,
        PrinterOnline,
        PrinterOffline,
        PrinterPaperReady,
        PrinterPaperNearEmpty,
        PrinterPaperEmpty,
        PrinterCoverOpen,
        PrinterCoverClose,
        CashDrawerOpen,
        CashDrawerClose,
        BarcodeReaderConnect,
        BarcodeReaderDisconnect
    }

    //==========================================

    public StarIoExtManager(Type type, String portName, String portSettings, int timeoutMillis, Context context)
    {
        // Nothing is opened here; connect() does that.
        this.type = type;

        this.portName       = portName;
        this.portSettings   = portSettings;
        this.timeoutMillis  = timeoutMillis;
        // Used to register and unregister the receivers, and passed to getPort on each open.
        this.context        = context;
    }

    //==========================================

    public StarIOPort getPort()
    {
        // Returns the port shared with the poll threads, which use it only while holding the
        // manager's monitor. It is null while closed and until a reconnect succeeds.
        return port;
    }

    //==========================================

    public void setCashDrawerOpenActiveHigh(boolean cashDrawerOpenActiveHigh)
    {
        // Takes effect on the next status poll. The stored cash drawer status changes only when a
        // poll computes a different result.
        this.cashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
    }

    public boolean getCashDrawerOpenActiveHigh()
    {
        return this.cashDrawerOpenActiveHigh;
    }

    //==========================================

    public Status getPrinterOnlineStatus()
    {
        // These getters read fields written by the poll threads without locking. Each returns
        // Invalid before the first poll and after any close.
        return printerOnlineStatus;
    }

    public Status getPrinterPaperReadyStatus()
    {
        return printerPaperReadyStatus;
    }

    public Status getPrinterCoverOpenStatus()
    {
        return printerCoverOpenStatus;
    }

    public Status getCashDrawerOpenStatus()
    {
        return cashDrawerOpenStatus;
    }

    public Status getBarcodeReaderConnectStatus()
    {
        return barcodeReaderConnectStatus;
    }


    //==========================================

    public boolean connect()
    {
        // A second connect() while connected, including while reconnecting after a removal,
        // returns false and does nothing.
        if (connected)
        {
            return false;
        }

        //bluetooth
        IntentFilter btFilter = new IntentFilter();
        // Only ACL disconnects are watched. A Bluetooth reconnect is found by ReconnectThread
        // retrying, not by a broadcast.
        btFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        //usb
        IntentFilter usbFilter = new IntentFilter();
        // Attach is registered, but usbReceiver acts only on detach.
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // The receivers are registered even if the open below fails; the failure path below
        // unregisters them.
        this.context.registerReceiver(usbReceiver, usbFilter);
        this.context.registerReceiver(bluetoothReceiver, btFilter);
        // Set before openPort so that, on failure, the posted closePort passes its connected check
        // and unregisters the receivers.
        connected = true;

        if (openPort())
        {
            return true;
        }
        else
        {
            // The failure is reported, then the port is closed as by disconnect(), so a later
            // connect() tries again. No reconnect thread starts.
            EventDispatcher eventDispatcher = new EventDispatcher(EventType.AccessoryConnectFairer);
            // The failure event is posted before the close, so it runs while connected is still
            // true. If it were posted after, EventDispatcher would drop it because closePort(true)
            // clears connected.
            handler.post(eventDispatcher);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    closePort(true);
                }
            });
            // connected stays true until the posted close runs, so a connect() called before then
            // returns false.
            return false;
        }
    }

    /**
     * Opens the port if needed and starts the poll threads this Type needs. It is called from
     * connect() and, under the manager's monitor, from ReconnectThread. A poll thread is replaced
     * only when none is running, so repeated calls do not start duplicates.
     */
    private boolean openPort()
    {
        if (port != null)
        {
            // An already open port counts as success and posts no second AccessoryConnect event.
            return true;
        }

        try
        {
            // Runs on the caller's thread, so connect() blocks while the port opens.
            port = StarIOPort.getPort(portName, portSettings, timeoutMillis, context);
        }
        catch (StarIOPortException e)
        {
            if (port != null)
            {
                try
                {
                    StarIOPort.releasePort(port);
                }
                catch (StarIOPortException ex)
                {
                }
                port = null;
            }
            // A failure posts no event here: connect() reports it, and ReconnectThread simply
            // retries.
            return false;
        }

        EventDispatcher eventDispatcher = new EventDispatcher(EventType.AccessoryConnect);
        // Posted on every fresh open, including each successful reconnect.
        handler.post(eventDispatcher);

        // Standard and WithBarcodeReader get status polling; OnlyBarcodeReader does not.
        if ((type == Type.Standard) || (type == Type.WithBarcodeReader))
        {
            // After a removal, closePort(false) has already stopped and cleared the old thread, so
            // a reconnect starts a fresh one.
            if ((printerStatusThread == null) || !printerStatusThread.isRunning())
            {
                printerStatusThread = new PrinterStatusThread();
                printerStatusThread.start();
            }
        }

        if ((type == Type.WithBarcodeReader) || (type == Type.OnlyBarcodeReader))
        {
            if ((barcodeReaderThread == null) || !barcodeReaderThread.isRunning())
            {
                barcodeReaderThread = new BarcodeReaderThread();
                barcodeReaderThread.start();
            }
        }

        return true;
    }

    /**
     * Returns false if not connected. Otherwise it blocks the caller until the reconnect and poll
     * threads finish their current passes, then releases the port.
     */
    public boolean disconnect()
    {
        return closePort(true);
    }

    /**
     * unregisterReceivers is true from disconnect() and a failed connect(): it clears connected,
     * unregisters the receivers and stops the reconnect thread. The receivers pass false, so
     * connected stays true and they keep listening while ReconnectThread retries.
     */
    private boolean closePort(boolean unregisterReceivers)
    {
        if (!connected)
        {
            return false;
        }

        // Only a full close stops ReconnectThread. On a removal the receivers call
        // closePort(false) just before starting it.
        boolean reconnectThreadRunning = unregisterReceivers && (reconnectThread != null);

        if (unregisterReceivers && connected)
        {
            connected = false;
            // The receivers are unregistered only here. A second full close is stopped by the
            // connected check above, so they are never unregistered twice.
            this.context.unregisterReceiver(bluetoothReceiver);
            this.context.unregisterReceiver(usbReceiver);
        }

        // The reconnect thread is stopped and joined first, so poll threads that its last open
        // started are stopped below too. Their stop flags are set before any join, so they wind
        // down in parallel. Each join waits only for the thread's current pass, which for the
        // status thread includes a sleep of up to 1 s.
        if (reconnectThreadRunning)
        {
            reconnectThread.setRunning(false);
        }

        if (reconnectThreadRunning)
        {
            try
            {
                reconnectThread.join();
            }
            catch (InterruptedException e)
            {
            }
            reconnectThread = null;
        }

        // Null when this Type never started the thread or an earlier close already cleared it.
        boolean barcodeReaderThreadRunning = barcodeReaderThread != null;
        boolean printerStatusThreadRunning = printerStatusThread != null;

        if (barcodeReaderThreadRunning)
        {
            barcodeReaderThread.setRunning(false);
        }

        if (printerStatusThreadRunning)
        {
            printerStatusThread.setRunning(false);
        }

        if (barcodeReaderThreadRunning)
        {
            try
            {
                barcodeReaderThread.join();
            }
            catch (InterruptedException e)
            {
            }
            barcodeReaderThread = null;
        }

        if (printerStatusThreadRunning)
        {
            printerStatusThread.setRunning(false);
            try
            {
                printerStatusThread.join();
            }
            catch (InterruptedException e)
            {
            }
            printerStatusThread = null;
        }

        // The monitor keeps the release from overlapping other code that uses port under it, such
        // as ReconnectThread's openPort call.
        synchronized (this)
        {
            if (port != null)
            {
                try
                {
                    StarIOPort.releasePort(port);
                }
                catch (StarIOPortException e)
                {
                }
                port = null;
            }
        }

        // Reset so the getters report nothing stale, and so the next poll after a reopen posts
        // every state as a change.
        printerOnlineStatus         = Status.Invalid;
        printerPaperReadyStatus     = Status.Invalid;
        printerCoverOpenStatus      = Status.Invalid;
        cashDrawerOpenStatus        = Status.Invalid;
        barcodeReaderConnectStatus  = Status.Invalid;

        return true;
    }

    //==========================================

    BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        // Runs for each ACL disconnect and reacts only when the device matches the configured
        // port.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Devices whose address lacks this fixed prefix are ignored before any name match.
            if (!device.getAddress().startsWith("00:12:F3:"))
            {
                return;
            }

            // The first three characters of portName are dropped. For example, "ab:Printer1" gives
            // "Printer1". The name is compared case-sensitively and the address
            // case-insensitively.
            String bt_name = portName.substring(3);

            if (bt_name.equals(device.getName()) || bt_name.equalsIgnoreCase(device.getAddress()))
            {
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
                {
                    // Posted even if the manager is no longer connected, in which case
                    // EventDispatcher drops it.
                    EventDispatcher eventDispatcher = new EventDispatcher(EventType.AccessoryDisconnect);
                    handler.post(eventDispatcher);

                    if (StarIoExtManager.this.connected)
                    {
                        // A partial close keeps connected true and the receivers registered, so
                        // later broadcasts are still handled while reconnecting.
                        closePort(false);
                        // A removal seen while a reconnect is already running does not start a
                        // second one.
                        if ((reconnectThread == null) || !reconnectThread.isRunning())
                        {
                            reconnectThread = new ReconnectThread();
                            reconnectThread.start();
                        }
                    }
                }
            }
        }
    };

    BroadcastReceiver usbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // No device check is made here, so any USB detach closes the port and starts
            // reconnecting. Attach intents do nothing.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                EventDispatcher eventDispatcher = new EventDispatcher(EventType.AccessoryDisconnect);
                handler.post(eventDispatcher);

                if (StarIoExtManager.this.connected)
                {
                    closePort(false);
                    if ((reconnectThread == null) || !reconnectThread.isRunning())
                    {
                        reconnectThread = new ReconnectThread();
                        reconnectThread.start();
                    }
                }
            }
        }
    };

    //==========================================

    private class BarcodeReaderThread extends Thread
    {
        /**
         * Wait after the initial command before polling begins.
         */
        private final int  shortDelayMs = 200;
        /**
         * Pause before each poll pass, taken outside the manager's monitor.
         */
        private final int   pollDelayMs = 200;
        /**
         * Longest wait for each reply header and for the barcode data itself.
         */
        private final int readTimeoutMs = 500;

        /**
         * Cleared by closePort. Each loop checks it, so a stop takes effect after the current
         * sleep or read sequence.
         */
        private boolean running = true;

        public synchronized void setRunning(boolean running)
        {
            this.running = running;
        }

        public synchronized boolean isRunning()
        {
            return running;
        }

        /**
         * Sends an initial command once, then loops. Every 200 ms it asks for a status byte, and
         * when that byte flags waiting data it requests the data, reads it and posts a
         * BarcodeDataReceive event. A port exception or interrupt ends the pass, and the outer
         * loop starts over with the initial command.
         */
        @Override
        public void run()
        {
            while (isRunning())
            {
                // A fresh buffer for each outer pass. Replies accumulate in it from index 0.
                byte[] rcvBuffer = new byte[1032];

                try
                {
                    synchronized (StarIoExtManager.this)
                    {
                        if (port == null)
                        {
                            // With no port the thread ends for good, not just this pass.
                            return;
                        }

                        // Sent once per outer pass. Any reply is left for the reads below to
                        // discard.
                        final byte[] command = new byte[] { 0x1b, 0x1d, 0x42, '3' };
                        port.writePort(command, 0, command.length);
                    }

                    Thread.sleep(shortDelayMs);

                    while (isRunning())
                    {
                        // Sleeping outside the monitor lets the status thread, ReconnectThread and
                        // closePort's release take it between passes.
                        Thread.sleep(pollDelayMs);

                        synchronized (StarIoExtManager.this)
                        {
                            if (port == null)
                            {
                                // break leaves only the inner loop. The outer loop then finds port
                                // still null and returns.
                                break;
                            }

                            long startTime = System.currentTimeMillis();

                            // Only for ports whose name begins with usb, ignoring case, is a
                            // command sent and input drained before the status request.
                            if (port.getPortName().toLowerCase().startsWith("usb"))
                            {
                                final byte[] command = new byte[] { 0x1b, 0x1e, 'a', 0x00 };
                                port.writePort(command, 0, command.length);

                                long readStartTime = System.currentTimeMillis();

                                // drain pending input until the port stays quiet for 100 ms, giving up after 5 s
                                while (true)
                                {
                                    if (port.readPort(rcvBuffer, 0, rcvBuffer.length) != 0)
                                    {
                                        try
                                        {
                                            Thread.sleep(10);
                                        }
                                        catch (InterruptedException e)
                                        {
                                        }
                                        readStartTime = System.currentTimeMillis();
                                    }

                                    if (100 < (System.currentTimeMillis() - readStartTime))
                                    {
                                        break;
                                    }

                                    // startTime covers the whole drain, so 5 s of continuous input
                                    // throws, and the outer loop restarts with the initial
                                    // command.
                                    if ((System.currentTimeMillis() - startTime) > 5000)
                                    {
                                        throw new StarIOPortException("Error");
                                    }
                                }
                            }

                            // One more read discards leftovers, so the status search below does
                            // not match an old reply.
                            port.readPort(rcvBuffer, 0, rcvBuffer.length);

                            {
                                final byte[] command = new byte[] { 0x1b, 0x1d, 0x42, '1' };
                                port.writePort(command, 0, command.length);
                            }

                            // stat will hold the byte that follows the first matching four-byte
                            // echo.
                            byte stat   = 0;
                            int receiveLength   = 0;
                            boolean statFound      = false;

                            startTime = System.currentTimeMillis();
                            while(isRunning())
                            {
                                // Reads append at receiveLength, so a reply split across several
                                // reads is still matched.
                                receiveLength += port.readPort(rcvBuffer, receiveLength, rcvBuffer.length - receiveLength);

                                // The echo plus its status byte is 5 bytes, and the scan stops at
                                // receiveLength - 5 so rcvBuffer[4 + i] was actually read. For
                                // example, with 7 bytes read, offsets 0 to 2 are tried.
                                if (5 <= receiveLength)
                                {
                                    for (int i = 0; i <= receiveLength - 5; i++)
                                    {
                                        if (rcvBuffer[0 + i] == 0x1b &&
                                                rcvBuffer[1 + i] == 0x1d &&
                                                rcvBuffer[2 + i] == 0x42 &&
                                                rcvBuffer[3 + i] == '1')
                                        {
                                            stat   = rcvBuffer[4 + i];
                                            statFound = true;
                                            break;
                                        }
                                    }
                                }

                                // With no match within readTimeoutMs, statFound stays false and
                                // the reader is reported Impossible below.
                                if (statFound || System.currentTimeMillis() - startTime > readTimeoutMs)
                                {
                                    break;
                                }
                            }

                            int    size            = 0;
                            if (statFound)
                            {
                                // Bit value 2 of the status byte gives the reader's connect state,
                                // and each change posts one event.
                                if ((stat & 2) != 0)
                                {
                                    if (barcodeReaderConnectStatus != Status.BarcodeReaderConnect)
                                    {
                                        barcodeReaderConnectStatus = Status.BarcodeReaderConnect;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.BarcodeReaderConnect);
                                        handler.post(eventDispatcher);
                                    }
                                }
                                else
                                {
                                    if (barcodeReaderConnectStatus != Status.BarcodeReaderDisconnect)
                                    {
                                        barcodeReaderConnectStatus = Status.BarcodeReaderDisconnect;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.BarcodeReaderDisconnect);
                                        handler.post(eventDispatcher);
                                    }
                                }

                                // Bit value 1 means data is waiting. For example, stat 3 reports
                                // connected with data, and stat 2 connected with none.
                                if ((stat & 1) != 0)
                                {
                                    // barcode data is waiting to be read
                                    port.readPort(rcvBuffer, 0, rcvBuffer.length);

                                    {
                                        final byte[] command = new byte[] { 0x1b, 0x1d, 0x42, '2' };
                                        port.writePort(command, 0, command.length);
                                    }

                                    // Reset so the header search below starts on an empty buffer.
                                    size            = 0;
                                    receiveLength   = 0;
                                    statFound      = false;

                                    // The header is the echoed command followed by a 2-byte
                                    // little-endian length. This wait ends when the header
                                    // arrives, readTimeoutMs passes or the thread is stopped.
                                    startTime = System.currentTimeMillis();
                                    while(isRunning())
                                    {
                                        receiveLength += port.readPort(rcvBuffer, receiveLength, rcvBuffer.length - receiveLength);

                                        if (6 <= receiveLength)
                                        {
                                            for (int i = 0; i <= receiveLength - 6; i++)
                                            {
                                                if (rcvBuffer[0 + i] == 0x1b &&
                                                        rcvBuffer[1 + i] == 0x1d &&
                                                        rcvBuffer[2 + i] == 0x42 &&
                                                        rcvBuffer[3 + i] == '2')
                                                {
                                                    // The length is the low byte plus the high byte
                                                    // times 256. For example, bytes 0x10 and 0x01 give
                                                    // 16 + 256 = 272.
                                                    size = ByteUtils.toUnsigned(rcvBuffer[4 + i]) + ByteUtils.toUnsigned(rcvBuffer[5 + i]) * 256;
                                                    // Drops the header and everything before it, i + 6
                                                    // bytes in all. For example, a header at offset 2
                                                    // with 20 bytes read leaves 12 data bytes, moved to
                                                    // the start of the buffer.
                                                    receiveLength -= ((i + 1) + 5);
                                                    System.arraycopy(rcvBuffer, (i + 1) + 5, rcvBuffer, 0, receiveLength);

                                                    statFound = true;
                                                    break;
                                                }
                                            }
                                            if (statFound)
                                            {
                                                break;
                                            }
                                        }

                                        if ((System.currentTimeMillis() - startTime) > readTimeoutMs)
                                        {
                                            break;
                                        }
                                    }

                                    // A length above 1024 is neither read nor posted.
                                    if (statFound && (size <= 1024))
                                    {
                                        startTime = System.currentTimeMillis();

                                        // This wait is bounded by readTimeoutMs and the thread's
                                        // interrupt flag, not by the running flag.
                                        while (!isInterrupted())
                                        {
                                            if (size <= receiveLength)
                                            {
                                                break;
                                            }

                                            receiveLength += port.readPort(rcvBuffer, receiveLength, rcvBuffer.length - receiveLength);

                                            if ((System.currentTimeMillis() - startTime) > readTimeoutMs)
                                            {
                                                break;
                                            }
                                        }

                                        // Posted only once size bytes have arrived, and only
                                        // those; a read cut short by the timeout is dropped.
                                        if (size <= receiveLength)
                                        {
                                            // A size of 0 passes the check at once and posts an
                                            // empty array.
                                            byte[] data = new byte[size];
                                            System.arraycopy(rcvBuffer, 0, data, 0, size);

                                            EventDispatcher eventDispatcher = new EventDispatcher(EventType.BarcodeDataReceive);
                                            eventDispatcher.setData(data);

                                            handler.post(eventDispatcher);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // No status reply at all marks the reader Impossible, posted once
                                // until a reply arrives again.
                                if (barcodeReaderConnectStatus != Status.Impossible)
                                {
                                    barcodeReaderConnectStatus = Status.Impossible;
                                    EventDispatcher eventDispatcher = new EventDispatcher(EventType.BarcodeReaderImpossible);
                                    handler.post(eventDispatcher);
                                }
                            }
                        }
                    }
                }
                catch (StarIOPortException e)
                {
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    //==========================================

    private class PrinterStatusThread extends Thread
    {
        /**
         * Sleep between polls, taken outside the manager's monitor.
         */
        private final int pollIntervalMs = 1000;

        /**
         * Cleared by closePort. A stop is seen after the current poll and its sleep.
         */
        private boolean running = true;

        public synchronized void setRunning(boolean running)
        {
            this.running = running;
        }

        public synchronized boolean isRunning()
        {
            return running;
        }

        /**
         * Each second, under the manager's monitor, reads the status and posts one event for each
         * field whose value changed. A failed read marks the four printer states Impossible. With
         * no port it only sleeps.
         */
        @Override
        public void run()
        {
            while (isRunning())
            {
                synchronized (StarIoExtManager.this)
                {
                    try
                    {
                        if (port != null)
                        {
                            StarPrinterStatus printerStatus = port.retreiveStatus();

                            // An empty reply is treated as a failed read and goes to the
                            // Impossible branch.
                            if (printerStatus.rawLength == 0)
                            {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            if (!printerStatus.offline)
                            {
                                if (printerOnlineStatus != Status.PrinterOnline)
                                {
                                    printerOnlineStatus = Status.PrinterOnline;
                                    EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterOnline);
                                    handler.post(eventDispatcher);
                                }
                            }
                            else
                            {
                                if (printerOnlineStatus != Status.PrinterOffline)
                                {
                                    printerOnlineStatus = Status.PrinterOffline;
                                    EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterOffline);
                                    handler.post(eventDispatcher);
                                }
                            }

                            if (printerStatus.rawLength != 0)
                            {
                                // Empty takes precedence over near-empty, and either the inner or
                                // the outer near-empty flag counts.
                                if (printerStatus.receiptPaperEmpty)
                                {
                                    if (printerPaperReadyStatus != Status.PrinterPaperEmpty)
                                    {
                                        printerPaperReadyStatus = Status.PrinterPaperEmpty;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterPaperEmpty);
                                        handler.post(eventDispatcher);
                                    }
                                }
                                else
                                {
                                    if (printerStatus.receiptPaperNearEmptyInner || printerStatus.receiptPaperNearEmptyOuter)
                                    {
                                        if (printerPaperReadyStatus != Status.PrinterPaperNearEmpty)
                                        {
                                            printerPaperReadyStatus = Status.PrinterPaperNearEmpty;
                                            EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterPaperNearEmpty);
                                            handler.post(eventDispatcher);
                                        }
                                    }
                                    else
                                    {
                                        if (printerPaperReadyStatus != Status.PrinterPaperReady)
                                        {
                                            printerPaperReadyStatus = Status.PrinterPaperReady;
                                            EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterPaperReady);
                                            handler.post(eventDispatcher);
                                        }
                                    }
                                }

                                if (printerStatus.coverOpen)
                                {
                                    if (printerCoverOpenStatus != Status.PrinterCoverOpen)
                                    {
                                        printerCoverOpenStatus = Status.PrinterCoverOpen;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterCoverOpen);
                                        handler.post(eventDispatcher);
                                    }
                                }
                                else
                                {
                                    if (printerCoverOpenStatus != Status.PrinterCoverClose)
                                    {
                                        printerCoverOpenStatus = Status.PrinterCoverClose;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterCoverClose);
                                        handler.post(eventDispatcher);
                                    }
                                }

                                // For example, with cashDrawerOpenActiveHigh true, a set
                                // compulsionSwitch means open. With it false, the same switch
                                // state means closed.
                                if (printerStatus.compulsionSwitch == cashDrawerOpenActiveHigh)
                                {
                                    if (cashDrawerOpenStatus != Status.CashDrawerOpen)
                                    {
                                        cashDrawerOpenStatus = Status.CashDrawerOpen;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.CashDrawerOpen);
                                        handler.post(eventDispatcher);
                                    }
                                }
                                else
                                {
                                    if (cashDrawerOpenStatus != Status.CashDrawerClose)
                                    {
                                        cashDrawerOpenStatus = Status.CashDrawerClose;
                                        EventDispatcher eventDispatcher = new EventDispatcher(EventType.CashDrawerClose);
                                        handler.post(eventDispatcher);
                                    }
                                }
                            }
                        }
                    }
                    catch (StarIOPortException e)
                    {
                        // Keyed on printerOnlineStatus alone, so the event posts once per run of
                        // failures. The next good poll posts every state again because all four
                        // have changed.
                        if (printerOnlineStatus != Status.Impossible)
                        {
                            printerOnlineStatus        = Status.Impossible;
                            printerPaperReadyStatus    = Status.Impossible;
                            printerCoverOpenStatus     = Status.Impossible;
                            cashDrawerOpenStatus       = Status.Impossible;
                            EventDispatcher eventDispatcher = new EventDispatcher(EventType.PrinterImpossible);
                            handler.post(eventDispatcher);
                        }
                    }
                }

                try
                {
                    // Sleeps even after a failure or with a null port. An interrupt only ends the
                    // sleep early.
                    Thread.sleep(pollIntervalMs);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    //==========================================

    private class ReconnectThread extends Thread
    {
        /**
         * Pause between failed open attempts.
         */
        private final int retryIntervalMs = 5000;
        private boolean running = true;

        public synchronized void setRunning(boolean running)
        {
            this.running = running;
        }

        public synchronized boolean isRunning()
        {
            return running;
        }

        @Override
        public void run()
        {
            // Each attempt calls openPort, which on success posts AccessoryConnect and starts the
            // poll threads.
            while (isRunning())
            {
                boolean openResult = false;

                // The monitor keeps this open from overlapping the poll threads' port use and
                // closePort's release.
                synchronized (StarIoExtManager.this)
                {
                    openResult = openPort();
                }

                if (!openResult)
                {
                    try
                    {
                        // Sleeps outside the monitor. A disconnect joining this thread may have to
                        // wait out the rest of this 5 s sleep.
                        Thread.sleep(retryIntervalMs, 0);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                else
                {
                    // Clears running, so a later removal sees no live thread and starts a new one.
                    setRunning(false);
                    break;
                }
            }
        }
    }

    //==========================================

    private class EventDispatcher implements Runnable
    {
        /**
         * Fixed at creation, so each posted runnable delivers exactly one callback.
         */
        private EventType eventType;
        /**
         * Only BarcodeDataReceive carries data; every other type leaves it null.
         */
        private byte[] data = null;

        public EventDispatcher(EventType eventType)
        {
            this.eventType = eventType;
        }

        /**
         * Stores a copy of the array rather than the caller's array.
         */
        public synchronized void setData(byte[] data)
        {
            this.data = data.clone();
        }

        public synchronized byte[] getData()
        {
            // Returns the stored copy itself, not a fresh one.
            return this.data;
        }

        @Override
        public void run()
        {
            // Dropped when disconnected. This covers events still queued when a full close runs
            // and everything after a failed connect's close.
            if (!connected)
            {
                return;
            }

            // listener is read when the runnable runs, so a listener set after posting still
            // receives the event.
            if (listener != null)
            {
                switch (eventType)
                {
                    case PrinterImpossible:             listener.didPrinterImpossible();                    break;
                    case PrinterOnline:                 listener.didPrinterOnline();                        break;
                    case PrinterOffline:                listener.didPrinterOffline();                       break;
                    case PrinterPaperReady:             listener.didPrinterPaperReady();                    break;
                    case PrinterPaperNearEmpty:         listener.didPrinterPaperNearEmpty();                break;
                    case PrinterPaperEmpty:             listener.didPrinterPaperEmpty();                    break;
                    case PrinterCoverOpen:              listener.didPrinterCoverOpen();                     break;
                    case PrinterCoverClose:             listener.didPrinterCoverClose();                    break;
                    case CashDrawerOpen:                listener.didCashDrawerOpen();                       break;
                    case CashDrawerClose:               listener.didCashDrawerClose();                      break;
                    case BarcodeReaderImpossible:       listener.didBarcodeReaderImpossible();              break;
                    case BarcodeReaderConnect:          listener.didBarcodeReaderConnect();                 break;
                    case BarcodeReaderDisconnect:       listener.didBarcodeReaderDisconnect();              break;
                    // Called only when setData supplied an array.
                    case BarcodeDataReceive:            if (data != null) listener.didBarcodeDataReceive(getData());    break;
                    case AccessoryConnect:              listener.didAccessoryConnectSuccess();              break;
                    case AccessoryConnectFairer:        listener.didAccessoryConnectFailure();              break;
                    case AccessoryDisconnect:           listener.didAccessoryDisconnect();                  break;
                    default:                                                                                break;
                }
            }
        }
    };
}
