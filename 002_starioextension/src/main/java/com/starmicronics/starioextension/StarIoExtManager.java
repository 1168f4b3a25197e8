/*
 * Keeps a printer port from the StarIO library open in the background and turns its polled state
 * into listener callbacks. connect starts a thread that calls openPort, which opens the port and
 * then starts a printer-status poller, a barcode-reader poller or both, depending on Type. The
 * pollers share the port and the cached status fields under the manager's own monitor, compare
 * each reading with the cached value, and post EventNotifier runnables to a Handler, so the
 * listener only hears about changes and hears on the handler's thread. When a poll fails, a
 * ReconnectThread runs closePort without a user disconnect: this releases the port, reports the
 * loss and posts a Disconnect event with the internal callbackHolder, whose onDisconnected starts
 * a ConnectThread that retries openPort about every 5 s. disconnect clears active first, which
 * stops every worker loop and drops queued listener events, and then joins the threads and
 * releases the port.
 */
package com.starmicronics.starioextension;

import android.content.Context;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.ConnectionEvent.ConnectionEventType;

import java.util.Locale;

public class StarIoExtManager {
    /**
     * Decides which pollers openPort starts. Standard gets only the printer-status thread,
     * OnlyBarcodeReader gets only the barcode-reader thread, and WithBarcodeReader gets both. Both
     * barcode types also get one extra command written right after the port opens.
     */
    public enum Type {
        Standard,
        WithBarcodeReader,
        OnlyBarcodeReader
    }

    /**
     * The status enums share one pattern. Invalid means no reading since the last closePort,
     * Impossible means the port failed, and the remaining values mirror the last successful poll.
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

    public enum BarcodeReaderStatus {
        Invalid,
        Impossible,
        Connect,
        Disconnect
    }

    /**
     * Internal event kinds. EventNotifier.run maps each one to the listener method named after it,
     * except Updated, which goes to onStatusUpdate.
     */
    private enum PrinterEvent {
        PrinterImpossible,
        AccessoryConnectSuccess,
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
     * Written under lock and read by EventNotifier on the handler thread. While it is null, events
     * are simply dropped.
     */
    private StarIoExtManagerListener listener = null;
    /**
     * Non-null only between a successful openPort and the next closePort. It is assigned, polled
     * and released under the manager's own monitor.
     */
    private StarIOPort port = null;
    private Type type;
    private String portName;
    private String portSettings;
    private int timeoutMillis;
    private Context context;

    /**
     * Set by connectAsync before the open is attempted. Cleared by a failed connect or a user
     * disconnect. Every worker's isRunning and every EventNotifier check it, so clearing it stops
     * all of them.
     */
    private boolean active = false;

    /**
     * Cached results of the last poll, read by the getters without locking. A poller posts an
     * event only when a new reading differs from these values.
     */
    private PrinterStatus printerStatus = PrinterStatus.Invalid;
    private PrinterPaperStatus printerPaperStatus = PrinterPaperStatus.Invalid;
    private PrinterCoverStatus printerCoverStatus = PrinterCoverStatus.Invalid;
    private CashDrawerStatus cashDrawerStatus = CashDrawerStatus.Invalid;
    private BarcodeReaderStatus barcodeReaderStatus = BarcodeReaderStatus.Invalid;

    /**
     * Created on the constructing thread, so listener callbacks and connection events all run on
     * that thread's looper.
     */
    private Handler handler;
    /**
     * Compared with the compulsion-switch bit on each poll. The drawer counts as open when the two
     * are equal, so flipping this inverts every open/close report.
     */
    private boolean cashDrawerOpenActiveHigh = true;

    /**
     * A worker is recreated only when its field is null or the old one no longer reports running.
     * closePort stops, joins and clears the first three.
     */
    private ConnectThread connectThread = null;
    private PrinterStatusThread printerStatusThread = null;
    private BarcodeReaderThread barcodeReaderThread = null;
    private ReconnectThread reconnectThread = null;

    /**
     * Guards the listener. setListener and every EventNotifier dispatch take this lock, so the
     * listener cannot be swapped in the middle of a callback. It is also handed to each
     * ConnectionEvent.
     */
    private final Object lock;
    private CallbackHolder callbackHolder;

    /**
     * Only port names that start with one of these, compared lower-cased, produce accessory
     * connect, failure and disconnect events.
     */
    private static final String BT_PREFIX = "bt:";
    private static final String USB_PREFIX = "usb:";

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to it. Nothing is
     * opened here; connect starts the work.
     */
    public StarIoExtManager(Type type, String portName, String portSettings, int timeoutMillis, Context context) {
        handler = new Handler();

        lock = new Object();

        this.type = type;
        this.portName = portName;
        this.portSettings = portSettings;
        this.timeoutMillis = timeoutMillis;
        this.context = context;
        // Internal holder that ReconnectThread passes to closePort. Its onDisconnected starts a
        // ConnectThread unless one is still running, which is how a lost port gets reopened.
        callbackHolder = new CallbackHolder(new ConnectionCallback() {
            @Override
            public void onDisconnected() {
                if (connectThread == null || !connectThread.isRunning()) {
                    connectThread = new ConnectThread();
                    connectThread.start();
                }
            }
        });
    }

    public void setListener(StarIoExtManagerListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    /**
     * Returns the current port without locking. It is null before a connect succeeds and after
     * closePort, and a reconnect can replace it at any time.
     */
    public StarIOPort getPort() {
        return port;
    }

    public void setCashDrawerOpenActiveHigh(boolean activeHigh) {
        cashDrawerOpenActiveHigh = activeHigh;
    }

    public boolean getCashDrawerOpenActiveHigh() {
        return cashDrawerOpenActiveHigh;
    }

    /**
     * These getters return the values the pollers last stored; they never query the device.
     */
    public PrinterStatus getPrinterOnlineStatus() {
        return printerStatus;
    }

    public PrinterPaperStatus getPrinterPaperReadyStatus() {
        return printerPaperStatus;
    }

    public PrinterCoverStatus getPrinterCoverOpenStatus() {
        return printerCoverStatus;
    }

    public CashDrawerStatus getCashDrawerOpenStatus() {
        return cashDrawerStatus;
    }

    public BarcodeReaderStatus getBarcodeReaderConnectStatus() {
        return barcodeReaderStatus;
    }

    /**
     * A second connect is refused while active is set. active is raised before the worker starts
     * and is lowered only on failure, so a successful connect stays active until disconnect.
     * Example: if openPort returns -100, the holder gets ConnectFailureInUse and active returns to
     * false.
     */
    private void connectAsync(final CallbackHolder holder) {
        if (active) {
            ConnectionEvent event = new ConnectionEvent(ConnectionEventType.ConnectFailureInProcess, holder, lock);
            handler.post(event);
            return;
        }

        active = true;
        new Thread() {
            @Override
            public void run() {
                // Passing false means an explicit connect reports through the connection callback
                // only, not through accessory events.
                int result = openPort(false);
                if (result == 0) {
                    ConnectionEvent event = new ConnectionEvent(ConnectionEventType.ConnectSuccess, holder, lock);
                    handler.post(event);
                } else {
                    if (result == -100) {
                        ConnectionEvent event = new ConnectionEvent(ConnectionEventType.ConnectFailureInUse, holder, lock);
                        handler.post(event);
                    } else {
                        ConnectionEvent event = new ConnectionEvent(ConnectionEventType.ConnectFailure, holder, lock);
                        handler.post(event);
                    }

                    active = false;
                }
            }
        }.start();
    }

    /**
     * postAccessoryEvents is true only when called from ConnectThread; only that path posts
     * accessory events.
     * Returns 0 on success or if a port is already open, -100 when the port error code is -100,
     * and -1 on any other failure. It holds the manager monitor, the same one the polling threads
     * hold, so the port is never swapped in the middle of a poll.
     */
    private int openPort(boolean postAccessoryEvents) {
        // ConnectThread already holds this monitor when it calls in. Java monitors are reentrant,
        // so the nesting does not block.
        synchronized (this) {
            // An already open port returns success at once, and the pollers are not restarted on
            // this path.
            if (port != null) {
                return 0;
            }

            try {
                port = StarIOPort.getPort(portName, portSettings, timeoutMillis, context);

                // A status read proves the device answers. A zero-length reply is turned into an
                // exception so it takes the same cleanup path as a port error.
                StarPrinterStatus status = port.retreiveStatus();

                if (status.rawLength == 0) {
                    throw new StarIOPortException("Status Length is 0.");
                }

                // Sent once per open, before any barcode poll starts.
                if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
                    byte[] command = new byte[] { 0x1B, 0x1D, 0x42, 0x33 };
                    port.writePort(command, 0, command.length);
                }
            } catch (StarIOPortException ex) {
                // Errors from the release are ignored, so the original error code still decides
                // the result.
                if (port != null) {
                    try {
                        StarIOPort.releasePort(port);
                    } catch (StarIOPortException ex2) {}

                    port = null;
                }

                if (postAccessoryEvents && (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX))) {
                    EventNotifier notifier = new EventNotifier(PrinterEvent.AccessoryConnectFailure);
                    handler.post(notifier);
                }

                if (ex.getErrorCode() == -100) {
                    return -100;
                }
                return -1;
            }
        }

        if (postAccessoryEvents && (portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX))) {
            EventNotifier notifier = new EventNotifier(PrinterEvent.AccessoryConnectSuccess);
            handler.post(notifier);
        }

        // Reached only when the port opened. Each poller matching the Type is started unless its
        // previous thread is still running.
        if ((type == Type.Standard || type == Type.WithBarcodeReader) &&
            (printerStatusThread == null || !printerStatusThread.isRunning())) {
            printerStatusThread = new PrinterStatusThread();
            printerStatusThread.start();
        }

        if ((type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) &&
            (barcodeReaderThread == null || !barcodeReaderThread.isRunning())) {
            barcodeReaderThread = new BarcodeReaderThread();
            barcodeReaderThread.start();
        }

        return 0;
    }

    /**
     * disconnect true is a user disconnect: active drops at once, so every worker's isRunning
     * turns false and queued listener events are discarded. disconnect false is the reconnect path
     * used by ReconnectThread; it keeps active set and reports the loss to the listener.
     */
    private void closePort(final boolean disconnect, final CallbackHolder holder) {
        if (disconnect) {
            active = false;
        }

        new Thread() {
            @Override
            public void run() {
                // Records which threads exist, signals all of them first and joins them
                // afterwards, so they wind down together rather than one after another.
                // ConnectThread is stopped only on a user disconnect, so a reconnect leaves any
                // running retry loop alone.
                final boolean joinConnectThread = disconnect && connectThread != null;
                final boolean joinBarcodeReaderThread = barcodeReaderThread != null;
                final boolean joinPrinterStatusThread = printerStatusThread != null;

                if (joinConnectThread) {
                    connectThread.setRunning(false);
                }
                if (joinBarcodeReaderThread) {
                    barcodeReaderThread.setRunning(false);
                }
                if (joinPrinterStatusThread) {
                    printerStatusThread.setRunning(false);
                }

                if (joinConnectThread) {
                    try {
                        connectThread.join();
                    } catch (InterruptedException e) {
                    }
                    connectThread = null;
                }
                if (joinBarcodeReaderThread) {
                    try {
                        barcodeReaderThread.join();
                    } catch (InterruptedException e) {
                    }
                    barcodeReaderThread = null;
                }
                if (joinPrinterStatusThread) {
                    printerStatusThread.setRunning(false);
                    try {
                        printerStatusThread.join();
                    } catch (InterruptedException e) {
                    }
                    printerStatusThread = null;
                }

                // Taking the monitor makes the release wait until any poll in progress has
                // finished with the port.
                synchronized (StarIoExtManager.this) {
                    if (port != null) {
                        try {
                            StarIOPort.releasePort(port);
                        } catch (StarIOPortException ex) {
                        }

                        port = null;
                    }
                }

                // Only the reconnect path reports the loss, and only once: if a poller already set
                // Impossible, nothing is posted again. postStatusUpdate then sees Impossible and
                // posts 08000000 before the reset below.
                if ((type == Type.Standard || type == Type.WithBarcodeReader) &&
                        !disconnect && printerStatus != PrinterStatus.Impossible) {
                    printerStatus = PrinterStatus.Impossible;
                    printerPaperStatus = PrinterPaperStatus.Impossible;
                    printerCoverStatus = PrinterCoverStatus.Impossible;
                    cashDrawerStatus = CashDrawerStatus.Impossible;

                    EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterImpossible);
                    handler.post(notifier);

                    postStatusUpdate();
                }

                if ((type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) &&
                        !disconnect && barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
                    barcodeReaderStatus = BarcodeReaderStatus.Impossible;

                    EventNotifier notifier = new EventNotifier(PrinterEvent.BarcodeReaderImpossible);
                    handler.post(notifier);
                }

                // Every status returns to Invalid after any close, so the getters show no reading
                // until the next poll.
                printerStatus = PrinterStatus.Invalid;
                printerPaperStatus = PrinterPaperStatus.Invalid;
                printerCoverStatus = PrinterCoverStatus.Invalid;
                cashDrawerStatus = CashDrawerStatus.Invalid;
                barcodeReaderStatus = BarcodeReaderStatus.Invalid;

                // Accessory disconnect is reported only when the port was lost, not on a user
                // disconnect.
                if ((portName.toLowerCase(Locale.ENGLISH).startsWith(BT_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) && !disconnect) {
                    EventNotifier notifier = new EventNotifier(PrinterEvent.AccessoryDisconnect);
                    handler.post(notifier);
                }

                // Posted last, after the port is released and the statuses are reset. It carries
                // the caller's holder, or callbackHolder on the reconnect path.
                ConnectionEvent event = new ConnectionEvent(ConnectionEventType.Disconnect, holder, lock);
                handler.post(event);
            }
        }.start();
    }

    // Packs the current printer state into the hex status word passed to onStatusUpdate.
    private void postStatusUpdate() {
        // Impossible sets only 0x08000000 and skips the other bits. Example: Online, NearEmpty,
        // cover Open and drawer Close give 0x20000004. Offline with paper Empty gives 0x0800000c.
        int status = 0;

        if (printerStatus == PrinterStatus.Impossible) {
            status |= 0x08000000;
        } else {
            if (printerStatus == PrinterStatus.Offline) {
                status |= 0x08000000;
            }
            if (printerPaperStatus == PrinterPaperStatus.Empty) {
                status |= 0x0000000c;
            } else if (printerPaperStatus == PrinterPaperStatus.NearEmpty) {
                status |= 0x00000004;
            }
            if (printerCoverStatus == PrinterCoverStatus.Open) {
                status |= 0x20000000;
            }
            if (cashDrawerStatus == CashDrawerStatus.Open) {
                status |= 0x04000000;
            }
        }

        // Eight lower-case hex digits, zero-padded, so 0x4 becomes 00000004.
        String statusStr = String.format("%08x", status);

        EventNotifier notifier = new EventNotifier(PrinterEvent.Updated);
        notifier.setStatus(statusStr);
        handler.post(notifier);
    }

    /**
     * Reports a reader outage once. Nothing happens if the thread is being stopped or the status
     * is already Impossible, and a later successful poll that sets Connect or Disconnect re-arms
     * it. Only OnlyBarcodeReader starts a ReconnectThread here. With WithBarcodeReader the
     * printer-status thread also runs, and it starts one when its own poll fails.
     */
    private void handleBarcodeReaderFailure(BarcodeReaderThread localThread) {
        if (localThread.isRunning() && barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
            barcodeReaderStatus = BarcodeReaderStatus.Impossible;

            EventNotifier notifier = new EventNotifier(PrinterEvent.BarcodeReaderImpossible);
            handler.post(notifier);

            if (type != Type.OnlyBarcodeReader) {
                return;
            }

            if (reconnectThread == null || !reconnectThread.isAlive()) {
                reconnectThread = new ReconnectThread();
                reconnectThread.start();
            }
        }
    }

    /**
     * Both connect overloads wrap the callback in a CallbackHolder; the result arrives later
     * through the handler, not on return.
     */
    public void connect(ConnectionCallback callback) {
        connectAsync(new CallbackHolder(callback));
    }

    public void connect(IConnectionCallback callback) {
        connectAsync(new CallbackHolder(callback));
    }

    /**
     * Returns at once. The joins and the release run on a background thread, and completion is
     * posted as a Disconnect event.
     */
    public void disconnect(ConnectionCallback callback) {
        closePort(true, new CallbackHolder(callback));
    }

    public void disconnect(IConnectionCallback callback) {
        closePort(true, new CallbackHolder(callback));
    }

    /**
     * One posted runnable per event. It carries an optional copy of barcode bytes or the hex
     * status word.
     */
    private class EventNotifier implements Runnable {
        private PrinterEvent eventType;
        private byte[] data;
        private String status;

        EventNotifier(PrinterEvent eventType) {
            data = null;

            this.eventType = eventType;
        }

        synchronized void setData(byte[] data) {
            // The clone keeps later changes to the caller's array from reaching the listener.
            this.data = data.clone();
        }

        synchronized byte[] getData() {
            return data;
        }

        synchronized void setStatus(String status) {
            this.status = status;
        }

        synchronized String getStatus() {
            return status;
        }

        @Override
        public void run() {
            // Checked when the runnable runs, not when it is posted, so events queued before a
            // disconnect are thrown away.
            if (!active) {
                return;
            }

            if (listener == null) {
                return;
            }

            // Dispatch holds the same lock that setListener takes.
            synchronized (lock) {
                switch (eventType) {
                case PrinterImpossible:
                    listener.onPrinterImpossible();
                    break;
                case PrinterOnline:
                    listener.onPrinterOnline();
                    break;
                case PrinterOffline:
                    listener.onPrinterOffline();
                    break;
                case PrinterPaperReady:
                    listener.onPrinterPaperReady();
                    break;
                case PrinterPaperNearEmpty:
                    listener.onPrinterPaperNearEmpty();
                    break;
                case PrinterPaperEmpty:
                    listener.onPrinterPaperEmpty();
                    break;
                case PrinterCoverOpen:
                    listener.onPrinterCoverOpen();
                    break;
                case PrinterCoverClose:
                    listener.onPrinterCoverClose();
                    break;
                case CashDrawerOpen:
                    listener.onCashDrawerOpen();
                    break;
                case CashDrawerClose:
                    listener.onCashDrawerClose();
                    break;
                case BarcodeReaderImpossible:
                    listener.onBarcodeReaderImpossible();
                    break;
                case BarcodeReaderConnect:
                    listener.onBarcodeReaderConnect();
                    break;
                case BarcodeReaderDisconnect:
                    listener.onBarcodeReaderDisconnect();
                    break;
                case BarcodeDataReceive:
                    if (data != null) {
                        listener.onBarcodeDataReceive(getData());
                    }
                    break;
                case Updated:
                    if (status != null) {
                        listener.onStatusUpdate(getStatus());
                    }
                    break;
                case AccessoryConnectSuccess:
                    listener.onAccessoryConnectSuccess();
                    break;
                case AccessoryConnectFailure:
                    listener.onAccessoryConnectFailure();
                    break;
                case AccessoryDisconnect:
                    listener.onAccessoryDisconnect();
                    break;
                }
            }
        }
    }

    /**
     * Retry loop for reopening the port. It ends on the first successful openPort, or when it is
     * stopped or active is cleared.
     */
    private class ConnectThread extends Thread {
        private boolean running;
        private final int retryDelayMillis = 100;
        private final int retryCount = 50;

        private ConnectThread() {
            running = true;
        }

        /**
         * Sleeps in 10 ms steps and returns early once isRunning turns false, so a stop request is
         * noticed within about 10 ms instead of after the full wait. The other two pollers use the
         * same stepping.
         */
        private void sleepWhileRunning(int millis) {
            long startTime = System.currentTimeMillis();

            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < millis) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        /**
         * Also tied to the manager's active flag, so a user disconnect stops this loop without
         * calling setRunning.
         */
        synchronized boolean isRunning() {
            return running && active;
        }

        @Override
        public void run() {
            while (isRunning()) {
                int result;
                synchronized (StarIoExtManager.this) {
                    // With true, every attempt on a bt: or usb: port posts an accessory success or
                    // failure event, so each failed retry is reported.
                    result = openPort(true);
                }
                if (result == 0) {
                    setRunning(false);
                    break;
                }

                // Waits retryCount × retryDelayMillis, 50 × 100 ms = 5 s, between attempts,
                // checking for a stop before each 100 ms slice.
                for (int i = 0; i < retryCount; i++) {
                    if (!isRunning()) {
                        break;
                    }

                    sleepWhileRunning(retryDelayMillis);
                }
            }
        }
    }

    /**
     * Polls printer status about once a second and posts events only for the fields that changed.
     */
    private class PrinterStatusThread extends Thread {
        private boolean running;
        private final int pollIntervalMillis = 1000;
        /**
         * A status word is also forced out every 300000 ms (5 min) with no change. This is timed
         * from thread start or from the last posted update.
         */
        private final int statusRefreshMillis = 5 * 60 * 1000;


        private PrinterStatusThread() {
            running = true;
        }

        private void sleepWhileRunning(int millis) {
            long startTime = System.currentTimeMillis();

            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < millis) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        synchronized boolean isRunning() {
            return running && active;
        }

        @Override
        public void run() {
            long lastTimeMillis = System.currentTimeMillis();

            while (isRunning()) {
                boolean posted = false;
                // The whole poll runs under the manager monitor so openPort or closePort cannot
                // swap the port mid-read; the one-second sleep is outside it.
                synchronized (StarIoExtManager.this) {
                    try {
                        // With no port the poll does nothing, and only the refresh timer can still
                        // post.
                        if (port != null) {
                            StarPrinterStatus status = port.retreiveStatus();

                            if (status.rawLength == 0) {
                                throw new StarIOPortException("Status Length is 0.");
                            }

                            // Every field follows one rule: post its event and mark posted only
                            // when the reading differs from the cached value. A steady printer
                            // therefore produces no events.
                            if (!status.offline) {
                                if (printerStatus != PrinterStatus.Online) {
                                    printerStatus = PrinterStatus.Online;

                                    EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterOnline);
                                    handler.post(notifier);

                                    posted = true;
                                }
                            } else {
                                if (printerStatus != PrinterStatus.Offline) {
                                    printerStatus = PrinterStatus.Offline;

                                    EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterOffline);
                                    handler.post(notifier);

                                    posted = true;
                                }
                            }

                            if (status.rawLength != 0) {
                                if (status.receiptPaperEmpty) {
                                    if (printerPaperStatus != PrinterPaperStatus.Empty) {
                                        printerPaperStatus = PrinterPaperStatus.Empty;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterPaperEmpty);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                } else if (status.receiptPaperNearEmptyInner ||
                                        status.receiptPaperNearEmptyOuter) {
                                    if (printerPaperStatus != PrinterPaperStatus.NearEmpty) {
                                        printerPaperStatus = PrinterPaperStatus.NearEmpty;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterPaperNearEmpty);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                } else {
                                    if (printerPaperStatus != PrinterPaperStatus.Ready) {
                                        printerPaperStatus = PrinterPaperStatus.Ready;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterPaperReady);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                }

                                if (status.coverOpen) {
                                    if (printerCoverStatus != PrinterCoverStatus.Open) {
                                        printerCoverStatus = PrinterCoverStatus.Open;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterCoverOpen);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                } else {
                                    if (printerCoverStatus != PrinterCoverStatus.Close) {
                                        printerCoverStatus = PrinterCoverStatus.Close;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterCoverClose);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                }

                                // Example: with cashDrawerOpenActiveHigh true, a set switch bit
                                // reads as Open. With it false, a clear bit reads as Open.
                                if (status.compulsionSwitch == cashDrawerOpenActiveHigh) {
                                    if (cashDrawerStatus != CashDrawerStatus.Open) {
                                        cashDrawerStatus = CashDrawerStatus.Open;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.CashDrawerOpen);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                } else {
                                    if (cashDrawerStatus != CashDrawerStatus.Close) {
                                        cashDrawerStatus = CashDrawerStatus.Close;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.CashDrawerClose);
                                        handler.post(notifier);

                                        posted = true;
                                    }
                                }
                            }
                        }
                    } catch (StarIOPortException ex) {
                        // Failure is reported once; Impossible suppresses repeats until a later
                        // poll stores fresh values. A ReconnectThread is started unless one is
                        // still alive.
                        if (isRunning() && printerStatus != PrinterStatus.Impossible) {
                            printerStatus = PrinterStatus.Impossible;
                            printerPaperStatus = PrinterPaperStatus.Impossible;
                            printerCoverStatus = PrinterCoverStatus.Impossible;
                            cashDrawerStatus = CashDrawerStatus.Impossible;

                            EventNotifier notifier = new EventNotifier(PrinterEvent.PrinterImpossible);
                            handler.post(notifier);

                            if (reconnectThread == null || !reconnectThread.isAlive()) {
                                reconnectThread = new ReconnectThread();
                                reconnectThread.start();
                            }

                            posted = true;
                        }
                    }

                    if (System.currentTimeMillis() - lastTimeMillis >= statusRefreshMillis) {
                        posted = true;
                    }

                    // posted covers both changes and the periodic refresh. The refresh timer
                    // restarts only when an update is actually posted.
                    if (posted) {
                        postStatusUpdate();
                        lastTimeMillis = System.currentTimeMillis();
                    }
                }

                sleepWhileRunning(pollIntervalMillis);
            }
        }
    }

    /**
     * Polls an attached barcode reader through the printer port every 200 ms. Each poll asks for
     * reader status and, when data is waiting, fetches one length-prefixed block of it.
     */
    private class BarcodeReaderThread extends Thread {
        private boolean running;
        private final int pollIntervalMillis = 200;
        private final int readTimeoutMillis = 1000;
        /**
         * The buffer is allocated at bufferSize plus 8 spare bytes, 65544 bytes in all.
         */
        private final int bufferSize = 64 * 1024;

        private BarcodeReaderThread() {
            running = true;
        }

        private void sleepWhileRunning(int millis) {
            long startTime = System.currentTimeMillis();

            while (isRunning()) {
                if (System.currentTimeMillis() - startTime < millis) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            }
        }

        synchronized void setRunning(boolean running) {
            this.running = running;
        }

        synchronized boolean isRunning() {
            return running && active;
        }

        @Override
        public void run() {
            // A fresh buffer is made for each outer pass. The outer loop starts over after a port
            // error, and the inner loop runs until a stop or until the port is gone.
            while (isRunning()) {
                byte[] buffer = new byte[bufferSize + 8];
                try {
                    while (true) {
                        // Waits before every poll, outside the monitor, so other port users can
                        // get in between polls.
                        sleepWhileRunning(pollIntervalMillis);

                        if (!isRunning()) {
                            break;
                        }

                        synchronized (StarIoExtManager.this) {
                            if (port == null) {
                                break;
                            }

                            long beginTime = System.currentTimeMillis();

                            // On USB ports a command is written first and its reply is drained
                            // before the status query.
                            if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
                                byte[] command = new byte[] { 0x1b, 0x1e, 0x61, 0x00 };
                                port.writePort(command, 0, command.length);

                                // Reads until 100 ms pass with no new data. If 5 s pass in total
                                // it throws, and the outer catch counts that as a reader failure.
                                long lastReadTime = System.currentTimeMillis();
                                while (true) {
                                    int length = port.readPort(buffer, 0, buffer.length);
                                    if (length != 0) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException ex) {
                                        }

                                        lastReadTime = System.currentTimeMillis();
                                    }

                                    long waitedTime = System.currentTimeMillis() - lastReadTime;
                                    if (100 < waitedTime) {
                                        break;
                                    }

                                    if (5 * 1000 < System.currentTimeMillis() - beginTime) {
                                        throw new StarIOPortException("Error");
                                    }
                                }
                            }

                            // One more read discards anything left over before the status query.
                            port.readPort(buffer, 0, buffer.length);

                            byte[] command = new byte[] { 0x1b, 0x1d, 0x42, 0x31 };
                            port.writePort(command, 0, command.length);

                            // Reads are accumulated and the whole buffer is rescanned each time
                            // for the four-byte echo of the query; the byte after it is the
                            // status. After readTimeoutMillis (1000 ms) it gives up with
                            // commandReceived false.
                            boolean commandReceived = false;
                            byte status = 0;

                            int length = 0;
                            long checkTimeMillis = System.currentTimeMillis();
                            while (isRunning()) {
                                length += port.readPort(buffer, length, buffer.length - length);

                                if (5 <= length) {
                                    // i stops at length - 5, so buffer[i + 4] is always within the
                                    // bytes read.
                                    for (int i = 0; i <= length - 5; i++) {
                                        if (buffer[i + 0] == 0x1b && buffer[i + 1] == 0x1d && buffer[i + 2] == 0x42 && buffer[i + 3] == 0x31) {
                                            status = buffer[i + 4];

                                            commandReceived = true;
                                            break;
                                        }
                                    }
                                }

                                if (commandReceived) {
                                    break;
                                }

                                long waitedTime = System.currentTimeMillis() - checkTimeMillis;
                                if (readTimeoutMillis < waitedTime) {
                                    break;
                                }
                            }

                            // Bit 0x02 picks Connect or Disconnect, posted only on a change. Bit
                            // 0x01 means barcode data is waiting. Example: status 0x03 gives
                            // Connect and a data fetch; 0x00 gives Disconnect and no fetch.
                            if (commandReceived) {
                                if ((status & 0x02) != 0) {
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Connect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Connect;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.BarcodeReaderConnect);
                                        handler.post(notifier);
                                    }
                                } else {
                                    if (barcodeReaderStatus != BarcodeReaderStatus.Disconnect) {
                                        barcodeReaderStatus = BarcodeReaderStatus.Disconnect;

                                        EventNotifier notifier = new EventNotifier(PrinterEvent.BarcodeReaderDisconnect);
                                        handler.post(notifier);
                                    }
                                }

                                if ((status & 0x01) != 0) {
                                    // Leftovers are discarded before the data request so the
                                    // header search starts on fresh bytes.
                                    port.readPort(buffer, 0, buffer.length);

                                    command = new byte[] { 0x1b, 0x1d, 0x42, 0x32 };
                                    port.writePort(command, 0, command.length);

                                    int dataSize = 0;

                                    boolean headerReceived = false;
                                    length = 0;
                                    // The header, too, must arrive within 1000 ms of the write.
                                    checkTimeMillis = System.currentTimeMillis();
                                    while (isRunning()) {
                                        length += port.readPort(buffer, length, buffer.length - length);

                                        if (6 <= length) {
                                            // i stops at length - 6, so both length bytes at i + 4
                                            // and i + 5 lie within the read data.
                                            for (int i = 0; i <= length - 6; i++) {
                                                if (buffer[i + 0] == 0x1b && buffer[i + 1] == 0x1d && buffer[i + 2] == 0x42 && buffer[i + 3] == 0x32) {
                                                    // Two-byte little-endian data length follows the 4-byte header
                                                    dataSize = ByteUtils.unsigned(buffer[i + 4]) + ByteUtils.unsigned(buffer[i + 5]) * 256;

                                                    // Moves the payload bytes after the six header bytes
                                                    // to the start of buffer, so length then counts
                                                    // payload only. Example: a header at i = 2 with
                                                    // length 20 leaves 12 payload bytes at index 0.
                                                    System.arraycopy(buffer, i + 6, buffer, 0, length - (i + 6));
                                                    length -= (i + 6);

                                                    headerReceived = true;
                                                    break;
                                                }
                                            }

                                            if (headerReceived) {
                                                break;
                                            }
                                        }

                                        long waitedTime = System.currentTimeMillis() - checkTimeMillis;
                                        if (readTimeoutMillis < waitedTime) {
                                            break;
                                        }
                                    }

                                    // The rest of the payload is appended after the bytes already
                                    // moved down, until dataSize bytes are present or 1000 ms
                                    // pass.
                                    if (headerReceived && dataSize <= bufferSize) {
                                        checkTimeMillis = System.currentTimeMillis();
                                        while (!isInterrupted() && dataSize > length) {
                                            length += port.readPort(buffer, length, buffer.length - length);

                                            long waitedTime = System.currentTimeMillis() - checkTimeMillis;
                                            if (readTimeoutMillis < waitedTime) {
                                                break;
                                            }
                                        }

                                        // Posted only once dataSize bytes were gathered, and
                                        // only those. A read cut short by the 1000 ms limit is
                                        // dropped.
                                        if (dataSize <= length) {
                                            byte[] data = new byte[dataSize];
                                            System.arraycopy(buffer, 0, data, 0, dataSize);

                                            EventNotifier notifier = new EventNotifier(PrinterEvent.BarcodeDataReceive);
                                            notifier.setData(data);
                                            handler.post(notifier);
                                        }
                                    }
                                }
                            } else {
                                // No status reply within the timeout counts as a reader failure.
                                handleBarcodeReaderFailure(this);
                            }
                        }
                    }
                } catch (StarIOPortException ex) {
                    // Any port error in this pass is a reader failure. If the thread is still
                    // running, the outer loop then starts over with a new buffer.
                    handleBarcodeReaderFailure(this);
                }
            }
        }
    }

    /**
     * Runs closePort on the reconnect path with the internal callbackHolder. It is skipped when a
     * user disconnect has already cleared active.
     */
    private class ReconnectThread extends Thread {
        @Override
        public void run() {
            if (!active) {
                return;
            }

            closePort(false, callbackHolder);
        }
    }
}
