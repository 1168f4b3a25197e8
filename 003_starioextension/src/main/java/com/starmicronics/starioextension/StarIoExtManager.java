/*
 * Keeps one StarIOPort open to a printer, a barcode reader or both, watches it from background
 * threads, and reports changes to a listener on the thread that created the manager. connect
 * registers USB and Bluetooth receivers and opens the port on a worker thread. A successful open
 * starts a printer status poller, a barcode poller or both, depending on Type. The pollers,
 * openPort and closeConnection share the port and the cached status fields, and they take turns on
 * the port through the manager's monitor. When a receiver sees the device go away, or a TCP poll
 * fails, closeConnection tears the port down and keeps the receivers registered; reconnectCallback
 * then starts a retry thread that calls openPort until it succeeds or disconnect stops it.
 */
package com.starmicronics.starioextension;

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

import java.util.Locale;

/**
 * Construct on a thread with a Looper. The handler field uses the no-argument Handler constructor,
 * which binds it to the constructing thread's Looper, so every listener and connection callback
 * runs on that thread.
 */
public class StarIoExtManager {
    /**
     * Selects which pollers openPort starts. Standard gets printer status only, OnlyBarcodeReader
     * gets barcode polling only, and WithBarcodeReader gets both, plus an extra command written
     * right after each open.
     */
    public enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader
    }

    /**
     * Each status enum starts at Invalid, and closeConnection restores Invalid. Impossible is set
     * when a poll fails. The remaining values mirror the last successful poll.
     */
    public enum PrinterStatus {
        Invalid,
        Impossible,
        Online,
        Offline
    }

    public enum PrinterPaperStatus {
        Invalid,
        Impossible,
        Ready,
        NearEmpty,
        Empty
    }

    public enum PrinterCoverStatus {
        Invalid,
        Impossible,
        Open,
        Close
    }

    public enum CashDrawerStatus {
        Invalid,
        Impossible,
        Open,
        Close
    }

    /**
     * Impossible here means no status reply arrived within the 500 ms read window.
     */
    public enum BarcodeReaderStatus {
        Invalid,
        Impossible,
        Connect,
        Disconnect
    }

    /**
     * Port names are compared with these prefixes after lowercasing. bt: and usb: get accessory
     * events, tcp: gets auto disconnect, and usb: gets the drain step before each barcode probe.
     */
    private static final String TCP_PREFIX = "tcp:";
    private static final String BT_PREFIX = "bt:";
    private static final String USB_PREFIX = "usb:";

    private String portName;
    private String portSettings;
    private Type type;
    /**
     * Non-null only between a successful openPort and the release in closeConnection. openPort,
     * the pollers and closeConnection use it only while holding the manager's monitor.
     */
    private StarIOPort port = null;
    private Context context;
    /**
     * True from the start of connect until disconnect or a failed open. It makes sure each
     * receiver registration is matched by exactly one unregistration. CallbackEventRunnable drops
     * listener events while it is false. A close triggered by a receiver leaves it true, so events
     * keep flowing through a reconnect.
     */
    private boolean connected = false;
    /**
     * Written by the pollers under the monitor and reset by closeConnection. The getters read them
     * without locking, so they return whatever the last poll stored.
     */
    private PrinterStatus printerOnlineStatus = PrinterStatus.Invalid;
    private PrinterPaperStatus printerPaperStatus = PrinterPaperStatus.Invalid;
    private PrinterCoverStatus printerCoverStatus = PrinterCoverStatus.Invalid;
    private CashDrawerStatus cashDrawerStatus = CashDrawerStatus.Invalid;
    private BarcodeReaderStatus barcodeReaderStatus = BarcodeReaderStatus.Invalid;
    private Handler handler = new Handler();
    /**
     * Chooses which compulsionSwitch level counts as an open drawer. It is read on every printer
     * poll, so a change takes effect on the next poll.
     */
    private boolean cashDrawerOpenActiveHigh = true;
    private StarIoExtManagerListener listener = null;
    private int portTimeout;
    /**
     * closeConnection nulls these after joining them. openPort and reconnectCallback create a new
     * thread only when the field is null or its running flag is false.
     */
    private ConnectRetryThread reconnectThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderPollThread barcodeReaderThread = null;
    private AutoDisconnectThread autoDisconnectThread = null;

    /**
     * Synchronized on the manager, so this waits while a poller holds the monitor for a port
     * exchange.
     */
    public synchronized void setListener(StarIoExtManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Does no I/O, and nothing opens until connect. portSettings and portTimeout are passed
     * unchanged to StarIOPort.getPort on every open, including retries.
     */
    public StarIoExtManager(Type type, String portName, String portSettings, int portTimeout, Context context) {
        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.portTimeout = portTimeout;
        this.context = context;
    }

    /**
     * Returns null while disconnected, and between a lost connection and a successful retry. It is
     * read without locking.
     */
    public StarIOPort getPort() { return this.port; }

    public void setCashDrawerOpenActiveHigh(boolean activeHigh) {
        this.cashDrawerOpenActiveHigh = activeHigh;
    }

    public boolean getCashDrawerOpenActiveHigh() { return this.cashDrawerOpenActiveHigh; }

    public PrinterStatus getPrinterOnlineStatus() {
        return this.printerOnlineStatus;
    }

    public PrinterPaperStatus getPrinterPaperReadyStatus() {
        return this.printerPaperStatus;
    }

    public PrinterCoverStatus getPrinterCoverOpenStatus() {
        return this.printerCoverStatus;
    }

    public CashDrawerStatus getCashDrawerOpenStatus() {
        return this.cashDrawerStatus;
    }

    public BarcodeReaderStatus getBarcodeReaderConnectStatus() {
        return this.barcodeReaderStatus;
    }

    /**
     * Returns at once. The result reaches callback later through handler as Success, Failure or
     * AlreadyConnected. A second call while connected, even while the first open is still running,
     * gets AlreadyConnected.
     */
    public void connect(final IConnectionCallback callback) {
        if (this.connected) {
            ConnectResultCallbackExecutor executor = new ConnectResultCallbackExecutor(ConnectResultCallbackExecutor.ConnectionEvent.ConnectAlreadyConnected, callback);
            this.handler.post(executor);
            return;
        }

        // Receivers are registered before the port is opened, so a detach during the open is seen.
        // The Bluetooth filter takes only ACL disconnects.
        IntentFilter filterBluetooth = new IntentFilter();
        filterBluetooth.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        IntentFilter filterUSB = new IntentFilter();
        filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filterUSB.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        this.context.registerReceiver(usbReceiver, filterUSB);
        this.context.registerReceiver(bluetoothReceiver, filterBluetooth);

        // Set on the caller's thread before the worker starts. This is what makes an overlapping
        // connect see AlreadyConnected.
        this.connected = true;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // openPort blocks on port I/O and may wait for the monitor, so it runs here rather
                // than on the caller's thread.
                if (openPort()) {
                    ConnectResultCallbackExecutor executor = new ConnectResultCallbackExecutor(ConnectResultCallbackExecutor.ConnectionEvent.ConnectSuccess, callback);
                    handler.post(executor);
                }
                else {
                    // The failure event is sent only for bt: and usb: ports; a tcp: failure is
                    // reported only through callback.
                    if (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.AccessoryConnectFailure);
                        handler.post(runnable);
                    }
                    // Once the event above is delivered, the receivers are unregistered and
                    // connected is cleared, so a later connect tries again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because a disconnect may already have unregistered the
                            // receivers before this runnable runs.
                            if (connected) {
                                connected = false;
                                context.unregisterReceiver(bluetoothReceiver);
                                context.unregisterReceiver(usbReceiver);
                            }
                        }
                    });
                    // Posted after the cleanup runnable, so when callback sees Failure, connected
                    // is already false. A connect retried from inside the callback can therefore
                    // register the receivers again.
                    ConnectResultCallbackExecutor executor = new ConnectResultCallbackExecutor(ConnectResultCallbackExecutor.ConnectionEvent.ConnectFailure, callback);
                    handler.post(executor);
                }
            }
        };
        thread.start();
    }

    /**
     * Opens the port, checks that a status can be read, and on success starts the pollers. On any
     * StarIOPortException it returns false with port left null. If port is already set, it returns
     * true at once without posting AccessoryConnect or starting threads. It is called from
     * connect's worker and from ConnectRetryThread.
     */
    private boolean openPort() {
        synchronized (this) {
            if (this.port != null) {
                return true;
            }
            try {
                // If getPort throws, port stays null and the catch has nothing to release.
                this.port = StarIOPort.getPort(this.portName, this.portSettings, this.portTimeout, this.context);
                StarPrinterStatus status = this.port.retreiveStatus();
                // A zero-length status counts as a failed open, so a port that opens but does not
                // answer is released and reported as a failure.
                if (status.rawLength == 0) {
                    throw new StarIOPortException("Status Length is 0.");
                }

                // Sent after every successful open, including reconnects, and before the barcode
                // poller starts.
                if (this.type == Type.WithBarcodeReader || this.type == Type.OnlyBarcodeReader) {
                    byte[] commands = new byte[]{0x1b, 0x1d, 0x42, 0x33};
                    this.port.writePort(commands, 0, commands.length);
                }
            } catch (StarIOPortException e) {
                // Releases a port that opened but failed the status check, so a failed attempt
                // holds nothing and the next attempt starts fresh.
                if (this.port != null) {
                    try {
                        StarIOPort.releasePort(this.port);
                    } catch (StarIOPortException e2) {
                        // ignored
                    }
                    this.port = null;
                }
                return false;
            }
        }

        // Runs after the monitor is released. AccessoryConnect goes only to bt: and usb: ports,
        // matching the failure event in connect.
        if (this.portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || this.portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
            CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.AccessoryConnect);
            handler.post(runnable);
        }

        if (this.type == Type.Standard || this.type == Type.WithBarcodeReader) {
            // A new poller is created when none exists or the current one has been told to stop.
            // closeConnection nulls the field after joining the thread.
            if (this.printerStatusThread == null || !this.printerStatusThread.isRunning()) {
                this.printerStatusThread = new PrinterStatusThread();
                this.printerStatusThread.start();
            }
        }

        if (this.type == Type.WithBarcodeReader || this.type == Type.OnlyBarcodeReader) {
            if (this.barcodeReaderThread == null || !this.barcodeReaderThread.isRunning()) {
                this.barcodeReaderThread = new BarcodeReaderPollThread();
                this.barcodeReaderThread.start();
            }
        }

        return true;
    }

    /**
     * Also stops a pending retry loop and unregisters the receivers. callback.onDisconnected
     * arrives through handler after the port is released and the statuses are reset. When not
     * connected, the teardown still runs and Disconnect is still reported.
     */
    public void disconnect(final IConnectionCallback callback) {
        closeConnection(true, callback);
    }

    /**
     * unregisterReceivers is true only for disconnect. The receiver and auto-disconnect paths pass
     * false, so the receivers stay registered and connected stays true; this lets
     * reconnectCallback retry and lets listener events reach the listener. The blocking work runs
     * on a new thread because it joins the pollers, which may be sleeping or mid-read.
     */
    private void closeConnection(final boolean unregisterReceivers, final IConnectionCallback callback) {
        // Guarded by connected so the receivers are never unregistered twice;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered.
        if (unregisterReceivers && this.connected) {
            this.connected = false;
            this.context.unregisterReceiver(this.bluetoothReceiver);
            this.context.unregisterReceiver(this.usbReceiver);
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                // A close triggered by a receiver never stops the retry thread, because that close
                // is what starts it.
                boolean isReconnecting = unregisterReceivers && reconnectThread != null;

                // The retry thread is stopped and joined first, so poll threads that its last open
                // started are stopped below too. Those are all told to stop before any join, so
                // they wind down in parallel rather than one after another.
                if (isReconnecting) {
                    reconnectThread.setRunning(false);
                }

                if (isReconnecting) {
                    try {
                        reconnectThread.join();
                    } catch (InterruptedException ignored) {
                        // ignored
                    }
                    // Nulled so reconnectCallback can start a new loop after a later connection
                    // loss.
                    reconnectThread = null;
                }

                // Captured before the stop requests, so each join below matches a thread that was
                // asked to stop.
                boolean isBarcodePolling = barcodeReaderThread != null;
                boolean isPrinterStatusPolling = printerStatusThread != null;

                if (isBarcodePolling) {
                    barcodeReaderThread.setRunning(false);
                }

                if (isPrinterStatusPolling) {
                    printerStatusThread.setRunning(false);
                }

                if (isBarcodePolling) {
                    try {
                        barcodeReaderThread.join();
                    } catch (InterruptedException ignored) {
                        // ignored
                    }
                    barcodeReaderThread = null;
                }

                if (isPrinterStatusPolling) {
                    printerStatusThread.setRunning(false);

                    try {
                        printerStatusThread.join();
                    } catch (InterruptedException ignored) {
                        // ignored
                    }
                    printerStatusThread = null;
                }

                // Released under the monitor, so no poller or retrying openPort is in the middle
                // of an exchange on the port. Release errors are ignored, and port is nulled
                // either way.
                synchronized (StarIoExtManager.this) {
                    if (port != null) {
                        try {
                            StarIOPort.releasePort(port);
                        }
                        catch (StarIOPortException exception) {

                        }
                        port = null;
                    }
                }

                // Reset after the release, so the getters report Invalid rather than stale values.
                // The first poll after a reconnect reports every state again, because each new
                // value differs from Invalid.
                printerOnlineStatus = PrinterStatus.Invalid;
                printerPaperStatus = PrinterPaperStatus.Invalid;
                printerCoverStatus = PrinterCoverStatus.Invalid;
                cashDrawerStatus = CashDrawerStatus.Invalid;
                barcodeReaderStatus = BarcodeReaderStatus.Invalid;

                // For a close triggered by a receiver or by auto disconnect, callback is
                // reconnectCallback, whose onDisconnected starts the retry loop.
                ConnectResultCallbackExecutor executor = new ConnectResultCallbackExecutor(ConnectResultCallbackExecutor.ConnectionEvent.Disconnect, callback);
                handler.post(executor);
            }
        };
        thread.start();
    }

    /**
     * Ignores devices other than the configured one. The text after bt: must equal the device name
     * exactly, or equal the address ignoring case. With the port name bt:PRINTER1, only a device
     * named PRINTER1 matches.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            String target = portName.substring(BT_PREFIX.length());
            if (!target.equals(device.getName()) && !target.equalsIgnoreCase(device.getAddress())) {
                return;
            }

            // Posts AccessoryDisconnect first, then tears the port down without unregistering, so
            // the retry loop can reopen the port when the device comes back.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.AccessoryDisconnect);
                handler.post(runnable);

                if (connected) {
                    closeConnection(false, reconnectCallback);
                }
            }
        }
    };

    /**
     * Reacts to any USB detach, not only the printer's. Attach broadcasts are received but not
     * acted on; reopening comes from the retry loop.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.AccessoryDisconnect);
                handler.post(runnable);

                if (connected) {
                    closeConnection(false, reconnectCallback);
                }
            }
        }
    };

    /**
     * One value for each listener method; CallbackEventRunnable.run maps each value to its call.
     */
    private enum CallbackEvent {
        PrinterImpossible,
        AccessoryConnect,
        AccessoryConnectFailure,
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
        Updated
    }

    /**
     * Carries one listener event to the handler thread. data and status are set before the
     * runnable is posted and read when it runs.
     */
    private class CallbackEventRunnable implements Runnable {
        private CallbackEvent event;
        private byte[] data = null;
        private String status;

        public CallbackEventRunnable(CallbackEvent event) {
            this.event = event;
        }

        /**
         * Clones the array, so later changes to the caller's array cannot alter what the listener
         * receives.
         */
        public synchronized void setData(byte[] data) {
            this.data = data.clone();
        }

        public synchronized byte[] getData() {
            return this.data;
        }

        public synchronized void setStatus(String status) { this.status = status; }

        public synchronized String getStatus() { return this.status; }

        @Override
        public void run() {
            // Checked when the runnable runs, not when it is posted. Events queued before
            // disconnect are therefore dropped once connected is false.
            if (!connected) {
                return;
            }

            // listener is read without locking; a listener set later receives only the events that
            // run after it was set.
            if (listener == null){
                return;
            }

            switch (this.event) {
                case PrinterImpossible: {
                    listener.onPrinterImpossible();
                }
                break;
                case PrinterOnline: {
                    listener.onPrinterOnline();
                }
                break;
                case PrinterOffline: {
                    listener.onPrinterOffline();
                }
                break;
                case PrinterPaperReady: {
                    listener.onPrinterPaperReady();
                }
                break;
                case PrinterPaperNearEmpty: {
                    listener.onPrinterPaperNearEmpty();
                }
                break;
                case PrinterPaperEmpty: {
                    listener.onPrinterPaperEmpty();
                }
                break;
                case PrinterCoverOpen: {
                    listener.onPrinterCoverOpen();
                }
                break;
                case PrinterCoverClose: {
                    listener.onPrinterCoverClose();
                }
                break;
                case CashDrawerOpen: {
                    listener.onCashDrawerOpen();
                }
                break;
                case CashDrawerClose: {
                    listener.onCashDrawerClose();
                }
                break;
                case BarcodeReaderImpossible: {
                    listener.onBarcodeReaderImpossible();
                }
                break;
                case BarcodeReaderConnect: {
                    listener.onBarcodeReaderConnect();
                }
                break;
                case BarcodeReaderDisconnect: {
                    listener.onBarcodeReaderDisconnect();
                }
                break;
                // BarcodeDataReceive and Updated are skipped when their payload was never set.
                case BarcodeDataReceive: {
                    if (this.data != null) {
                        listener.onBarcodeDataReceive(getData());
                    }
                }
                break;
                case Updated: {
                    if (this.status != null) {
                        listener.onStatusUpdate(this.getStatus());
                    }
                }
                break;
                case AccessoryConnect: {
                    listener.onAccessoryConnectSuccess();
                }
                break;
                case AccessoryConnectFailure: {
                    listener.onAccessoryConnectFailure();
                }
                break;
                case AccessoryDisconnect: {
                    listener.onAccessoryDisconnect();
                }
                break;
            }
        }
    }

    /**
     * Passed only to closeConnection, so only onDisconnected is ever reached. That call runs on
     * the handler thread after the port has been released.
     */
    private IConnectionCallback reconnectCallback = new IConnectionCallback() {
        @Override
        public void onConnected(IConnectionCallback.ConnectResult connectResult) {
            // ignored
        }

        @Override
        public void onDisconnected() {
            // Starts a retry loop unless one is already running, so repeated loss events share one
            // loop.
            if (reconnectThread == null || !reconnectThread.isRunning()) {
                reconnectThread = new ConnectRetryThread();
                reconnectThread.start();
            }
        }
    };

    /**
     * Calls openPort until it succeeds, waiting 50 slices of 100 ms, about 5 s, between attempts.
     * Slicing the wait lets setRunning(false) from closeConnection end the loop within about 100
     * ms instead of after the full wait.
     */
    private class ConnectRetryThread extends Thread {
        private final int sleepMs = 100;
        private final int loopCount = 50;
        private boolean running = true;

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            while (isRunning()) {
                boolean connectSuccess;
                // openPort takes the same monitor again. Java monitors are reentrant, so the lock
                // is held across the whole attempt.
                synchronized (StarIoExtManager.this) {
                    connectSuccess = openPort();
                }
                // Clearing the flag on success lets reconnectCallback start a fresh loop after the
                // next loss.
                if (connectSuccess) {
                    setRunning(false);
                    break;
                }

                for (int i = 0; i < loopCount; ++i) {
                    if (!isRunning()) {
                        break;
                    }
                    try {
                        Thread.sleep(sleepMs, 0);
                    }
                    catch (InterruptedException exception) {

                    }
                }
            }
        }
    }

    /**
     * Polls the printer status about once a second and posts one event for each state that
     * changed. It also posts an Updated status string whenever anything changed, or when 300000
     * ms, five minutes, have passed since the last report.
     */
    private class PrinterStatusThread extends Thread {
        private final int intervalMs = 1000;
        private final int reportIntervalMs = 300000;
        private boolean running = true;

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            // The periodic report first falls due five minutes after start. The first successful
            // or failed poll reports anyway, because every state starts as Invalid.
            long lastReportedTime = System.currentTimeMillis();
            while (isRunning()) {
                // The whole poll holds the monitor, including the state updates and posting. It
                // cannot interleave with barcode polling or with the release in closeConnection.
                synchronized (StarIoExtManager.this) {
                    boolean needReport = false;
                    try {
                        // While port is null, as during a reconnect, nothing is read and only the
                        // periodic report can fire.
                        if (port != null) {
                            StarPrinterStatus status = port.retreiveStatus();
                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            // Each state posts its event only on a transition, so a printer whose
                            // state does not change produces no listener events.
                            if (!status.offline) {
                                if (printerOnlineStatus != PrinterStatus.Online) {
                                    printerOnlineStatus = PrinterStatus.Online;
                                    CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterOnline);
                                    handler.post(runnable);
                                    needReport = true;
                                }
                            }
                            else {
                                if (printerOnlineStatus != PrinterStatus.Offline) {
                                    printerOnlineStatus = PrinterStatus.Offline;
                                    CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterOffline);
                                    handler.post(runnable);
                                    needReport = true;
                                }
                            }

                            if (status.rawLength != 0) {
                                // Paper empty takes priority over near-empty: when both flags are
                                // set, only Empty is recorded.
                                if (status.receiptPaperEmpty) {
                                    if (printerPaperStatus != PrinterPaperStatus.Empty) {
                                        printerPaperStatus = PrinterPaperStatus.Empty;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterPaperEmpty);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }
                                else if (status.receiptPaperNearEmptyInner || status.receiptPaperNearEmptyOuter) {
                                    if (printerPaperStatus != PrinterPaperStatus.NearEmpty) {
                                        printerPaperStatus = PrinterPaperStatus.NearEmpty;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterPaperNearEmpty);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }
                                else {
                                    if (printerPaperStatus != PrinterPaperStatus.Ready) {
                                        printerPaperStatus = PrinterPaperStatus.Ready;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterPaperReady);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }

                                if (status.coverOpen) {
                                    if (printerCoverStatus != PrinterCoverStatus.Open) {
                                        printerCoverStatus = PrinterCoverStatus.Open;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterCoverOpen);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }
                                else {
                                    if (printerCoverStatus != PrinterCoverStatus.Close) {
                                        printerCoverStatus = PrinterCoverStatus.Close;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterCoverClose);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }

                                // The drawer counts as open when the switch state matches the configured active level.
                                if (cashDrawerOpenActiveHigh && status.compulsionSwitch ||
                                    !cashDrawerOpenActiveHigh && !status.compulsionSwitch) {
                                    if (cashDrawerStatus != CashDrawerStatus.Open) {
                                        cashDrawerStatus = CashDrawerStatus.Open;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.CashDrawerOpen);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }
                                else {
                                    if (cashDrawerStatus != CashDrawerStatus.Close) {
                                        cashDrawerStatus = CashDrawerStatus.Close;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.CashDrawerClose);
                                        handler.post(runnable);
                                        needReport = true;
                                    }
                                }
                            }
                        }
                    } catch (StarIOPortException exception) {
                        // All printer states become Impossible together, and PrinterImpossible is
                        // posted once. Further failures while the printer is still Impossible post
                        // nothing.
                        if (printerOnlineStatus != PrinterStatus.Impossible) {
                            printerOnlineStatus = PrinterStatus.Impossible;
                            printerPaperStatus = PrinterPaperStatus.Impossible;
                            printerCoverStatus = PrinterCoverStatus.Impossible;
                            cashDrawerStatus = CashDrawerStatus.Impossible;

                            CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.PrinterImpossible);
                            handler.post(runnable);
                            needReport = true;

                            // Only tcp: ports start an auto disconnect; bt: and usb: losses come
                            // through the receivers. At most one AutoDisconnectThread is alive at
                            // a time.
                            if (port.getPortName().toLowerCase().startsWith(TCP_PREFIX)) {
                                if (autoDisconnectThread == null || !autoDisconnectThread.isAlive()) {
                                    autoDisconnectThread = new AutoDisconnectThread();
                                    autoDisconnectThread.start();
                                }
                            }
                        }
                    }

                    // Forces a report every five minutes even when nothing has changed.
                    if (System.currentTimeMillis() - lastReportedTime >= reportIntervalMs) {
                        needReport = true;
                    }

                    if (needReport) {
                        // Builds a bit mask from the cached states: Offline adds 0x08000000, paper
                        // empty 0x0000000c, near-empty 0x00000004, cover open 0x20000000 and
                        // drawer open 0x04000000. Example: offline with near-empty paper and an
                        // open cover gives 0x28000004.
                        int statusCode = 0;
                        if (printerOnlineStatus != PrinterStatus.Impossible) {
                            if (printerOnlineStatus == PrinterStatus.Offline) {
                                statusCode |= 0x08000000;
                            }
                            if (printerPaperStatus == PrinterPaperStatus.Empty) {
                                statusCode |= 0x0000000c;
                            }
                            else if (printerPaperStatus == PrinterPaperStatus.NearEmpty) {
                                statusCode |= 0x00000004;
                            }
                            if (printerCoverStatus == PrinterCoverStatus.Open) {
                                statusCode |= 0x20000000;
                            }
                            if (cashDrawerStatus == CashDrawerStatus.Open) {
                                statusCode |= 0x04000000;
                            }
                        }
                        else {
                            // Impossible reports 0x08000000 alone, the same value as a printer
                            // that is offline with nothing else set.
                            statusCode = 0x08000000;
                        }
                        // %08x gives eight lowercase hex digits with zero padding. The example
                        // above becomes 28000004, and an online printer with ready paper, closed
                        // cover and closed drawer gives 00000000.
                        String status = String.format("%08x", statusCode);
                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.Updated);
                        runnable.setStatus(status);
                        handler.post(runnable);
                        lastReportedTime = System.currentTimeMillis();
                    }
                }

                // Sleeps outside the monitor, so other threads can use the port between polls. A
                // stop request is noticed after at most one sleep.
                try {
                    Thread.sleep(intervalMs);
                }
                catch (InterruptedException exception) {

                }
            }
        }
    }

    /**
     * Every 200 ms asks the reader for its status, posts connect and disconnect transitions, and,
     * when the status says data is waiting, fetches it and posts BarcodeDataReceive. Any
     * StarIOPortException or interrupt abandons the current round, and the outer loop starts again
     * with a fresh buffer.
     */
    private class BarcodeReaderPollThread extends Thread {
        /**
         * pollIntervalMs is the pause before each round. timeoutMs bounds the wait for each reply
         * header and for the payload.
         */
        private final int pollIntervalMs = 200;
        private final int timeoutMs = 500;
        private boolean running = true;

        public synchronized void setRunning(boolean running) {
            this.running = running;
        }

        public synchronized boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            byte[] rxBuffer;
            boolean valid;

            while (isRunning()) {
                // 1032 bytes. The 1024 limit on the payload length, checked later, keeps a payload
                // inside this buffer.
                rxBuffer = new byte[1032];
                try {
                    while (isRunning()) {
                        Thread.sleep(pollIntervalMs);

                        synchronized (StarIoExtManager.this) {
                            // Leaves the inner loop while disconnected. The outer loop re-enters
                            // it and sleeps again, so polling resumes after a reconnect.
                            if (port == null) {
                                break;
                            }

                            long taskStartTime = System.currentTimeMillis();

                            // USB only: wait until the port stays silent for 100 ms, give up after 5 s
                            if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                                byte[] probe = new byte[]{0x1b, 0x1e, 0x61, 0x00};
                                port.writePort(probe, 0, probe.length);

                                long lastReadTime = System.currentTimeMillis();
                                do {
                                    // Each non-empty read restarts the 100 ms silence window and
                                    // pauses 10 ms before the next read.
                                    int len = port.readPort(rxBuffer, 0, rxBuffer.length);

                                    if (len != 0) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            // ignored
                                        }

                                        lastReadTime = System.currentTimeMillis();
                                    }

                                    if (100L < System.currentTimeMillis() - lastReadTime) {
                                        break;
                                    }

                                    if (5000L < System.currentTimeMillis() - taskStartTime) {
                                        // The 5 s limit is measured from taskStartTime. The
                                        // exception falls to the outer catch, and this round is
                                        // abandoned.
                                        throw new StarIOPortException("Error");
                                    }
                                } while (true);
                            }

                            // Clearing the buffer
                            port.readPort(rxBuffer, 0, rxBuffer.length);

                            // Probe barcode reader
                            byte[] probe = new byte[]{0x1b, 0x1d, 0x42, 0x31};
                            port.writePort(probe, 0, probe.length);

                            int len = 0;
                            byte status = 0;
                            valid = false;

                            long startTime = System.currentTimeMillis();

                            // Appends reads to rxBuffer until the five-byte status reply is found
                            // or 500 ms have passed since the probe.
                            while (isRunning()) {
                                len += port.readPort(rxBuffer, len, rxBuffer.length - len);

                                if (0x05 <= len) {
                                    // offset stops at len - 5 so that offset + 4 stays within the
                                    // bytes read; with len 7, offsets 0 to 2 are tried. The byte
                                    // after the four-byte header is the status.
                                    for (int offset = 0; offset <= len - 5; ++offset) {
                                        if ((rxBuffer[offset] == 0x1b) &&
                                                (rxBuffer[offset + 1] == 0x1d) &&
                                                (rxBuffer[offset + 2] == 0x42) &&
                                                (rxBuffer[offset + 3] == 0x31)) {
                                            status = rxBuffer[offset + 4];
                                            valid = true;
                                            break;
                                        }
                                    }
                                }

                                if (valid) {
                                    break;
                                }

                                if (System.currentTimeMillis() - startTime > timeoutMs) {
                                    break;
                                }
                            }

                            // A reply within 500 ms sets the connect state from bit 0x02. No reply
                            // marks the reader Impossible.
                            if (valid) {
                                if ((status & 0x02) != 0) {
                                    // Connected
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Connect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Connect;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.BarcodeReaderConnect);
                                        handler.post(runnable);
                                    }
                                }
                                else {
                                    // Disconnected
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Disconnect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Disconnect;
                                        CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.BarcodeReaderDisconnect);
                                        handler.post(runnable);
                                    }
                                }

                                // Bit 0x01 starts a second exchange that fetches the waiting data.
                                if ((status & 0x01) != 0) {
                                    // Has data

                                    // Clearing the buffer
                                    port.readPort(rxBuffer, 0, rxBuffer.length);

                                    // Probe barcode data
                                    byte[] probeData = new byte[]{0x1b, 0x1d, 0x42, 0x32};
                                    port.writePort(probeData, 0, probeData.length);

                                    int dataLen = 0;
                                    len = 0;
                                    valid = false;

                                    // The header must also arrive within 500 ms.
                                    startTime = System.currentTimeMillis();
                                    while (isRunning()) {
                                        len += port.readPort(rxBuffer, len, rxBuffer.length - len);

                                        if (0x06 <= len) {
                                            for (int offset = 0; offset <= len - 6; ++offset) {
                                                if ((rxBuffer[offset] == 0x1b) &&
                                                        (rxBuffer[offset + 1] == 0x1d) &&
                                                        (rxBuffer[offset + 2] == 0x42) &&
                                                        (rxBuffer[offset + 3] == 0x32)) {
                                                    // The two bytes after the header combine low byte
                                                    // first, so the values 10 and 1 give 10 + 1 * 256 =
                                                    // 266.
                                                    dataLen = ByteUtil.toUnsignedInt(rxBuffer[offset + 4]) + ByteUtil.toUnsignedInt(rxBuffer[offset + 5]) * 256;

                                                    // Moves the payload bytes already read to the front,
                                                    // so len then counts payload bytes only. With the
                                                    // header at offset 2 and len 20, len becomes 12, and
                                                    // bytes 8 to 19 move to indexes 0 to 11.
                                                    len -= offset + 6;
                                                    System.arraycopy(rxBuffer, offset + 6, rxBuffer, 0, len);

                                                    valid = true;
                                                    break;
                                                }
                                            }

                                            if (valid) {
                                                break;
                                            }
                                        }

                                        if (System.currentTimeMillis() - startTime > timeoutMs) {
                                            break;
                                        }
                                    }

                                    // Lengths above 1024 are dropped without reading the payload.
                                    if (valid && dataLen <= 1024) {
                                        // Valid data length

                                        startTime = System.currentTimeMillis();

                                        // Keeps reading until dataLen payload bytes are at the
                                        // front of the buffer or 500 ms have passed from this
                                        // point.
                                        while (!isInterrupted() && dataLen > len) {
                                            len += port.readPort(rxBuffer, len, rxBuffer.length - len);

                                            if (System.currentTimeMillis() - startTime > timeoutMs) {
                                                // Timeout
                                                break;
                                            }
                                        }

                                        // Data is delivered only once the declared length has
                                        // arrived, and only those bytes. A read that stopped short
                                        // on the 500 ms timeout is dropped.
                                        if (dataLen <= len) {
                                            byte[] data = new byte[dataLen];
                                            System.arraycopy(rxBuffer, 0, data, 0, dataLen);

                                            CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.BarcodeDataReceive);
                                            runnable.setData(data);
                                            handler.post(runnable);
                                        }
                                    }
                                }
                            } else {
                                // Impossible is posted once per run of failed probes. The next
                                // valid reply moves the state to Connect or Disconnect.
                                if (barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                                    barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                                    // Only an OnlyBarcodeReader on tcp: auto-disconnects here. For
                                    // WithBarcodeReader, the printer poller's failure path handles
                                    // a tcp: loss.
                                    if (type == Type.OnlyBarcodeReader && port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(TCP_PREFIX)) {
                                        if (autoDisconnectThread == null || !autoDisconnectThread.isAlive()) {
                                            autoDisconnectThread = new AutoDisconnectThread();
                                            autoDisconnectThread.start();
                                        }
                                    }

                                    CallbackEventRunnable runnable = new CallbackEventRunnable(CallbackEvent.BarcodeReaderImpossible);
                                    handler.post(runnable);
                                }
                            }
                        }
                    }
                }
                catch (StarIOPortException exception) {

                }
                catch (InterruptedException exception) {

                }
            }
        }
    }

    /**
     * Holds no reference to the manager. It maps ConnectionEvent to an onConnected result or to
     * onDisconnected, and does nothing for a null callback, so connect(null) and disconnect(null)
     * still run.
     */
    private static class ConnectResultCallbackExecutor implements Runnable {
        public enum ConnectionEvent {
            ConnectSuccess,
            ConnectFailure,
            ConnectAlreadyConnected,
            Disconnect
        }

        private IConnectionCallback callback;
        private ConnectionEvent event;

        public ConnectResultCallbackExecutor(ConnectionEvent connectionEvent, IConnectionCallback callback) {
            this.event = connectionEvent;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (this.callback == null) {
                return;
            }

            switch (this.event) {
                case ConnectSuccess:
                    this.callback.onConnected(IConnectionCallback.ConnectResult.Success);
                    break;
                case ConnectFailure:
                    this.callback.onConnected(IConnectionCallback.ConnectResult.Failure);
                    break;
                case ConnectAlreadyConnected:
                    this.callback.onConnected(IConnectionCallback.ConnectResult.AlreadyConnected);
                    break;
                case Disconnect:
                    this.callback.onDisconnected();
                    break;
            }
        }
    }

    /**
     * Closes the connection while keeping the receivers registered, and passes reconnectCallback
     * so the retry loop reopens the tcp: port. Does nothing if disconnect has already cleared
     * connected.
     */
    private class AutoDisconnectThread extends Thread {
        @Override
        public void run() {
            if (!connected) {
                return;
            }

            closeConnection(false, reconnectCallback);
        }
    }
}
