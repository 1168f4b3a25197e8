/*
 * Drives the status manager against a simulated printer attached under the same port name, and
 * checks which listener events arrive and how often. The listener only appends event names to
 * events and barcode data to scans. waitUntil idles the main looper so that posted callbacks run,
 * and await then asserts the exact count. Each test changes the simulated printer or sends a USB
 * or Bluetooth broadcast, then waits for the manager's report. tearDown disconnects and detaches
 * the printer, so the next test starts from a fresh attach.
 */
package com.starmicronics.starioextension.starioextmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.starmicronics.stario.SimulatedPrinter;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManager.Status;
import com.starmicronics.starioextension.starioextmanager.StarIoExtManager.Type;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StarIoExtManagerTest {
    /**
     * The Bluetooth test's port name uses this constant in lowercase, while its broadcasts use it
     * as written, so the test expects the device match to ignore case.
     */
    private static final String BT_ADDRESS = "00:12:F3:11:22:33";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<byte[]> scans = new ArrayList<>();
    private SimulatedPrinter printer;
    private StarIoExtManager manager;

    /**
     * Attaches the simulated printer first, then builds a manager for the same port name; each
     * test calls connect itself.
     */
    private StarIoExtManager start(Type type, String portName) {
        printer = SimulatedPrinter.attach(portName);
        manager = new StarIoExtManager(type, portName, "", 10000, context);
        manager.setListener(new StarIoExtManagerListener() {
            @Override public void didPrinterImpossible() { events.add("Impossible"); }
            @Override public void didPrinterOnline() { events.add("Online"); }
            @Override public void didPrinterOffline() { events.add("Offline"); }
            @Override public void didPrinterPaperReady() { events.add("PaperReady"); }
            @Override public void didPrinterPaperNearEmpty() { events.add("PaperNearEmpty"); }
            @Override public void didPrinterPaperEmpty() { events.add("PaperEmpty"); }
            @Override public void didPrinterCoverOpen() { events.add("CoverOpen"); }
            @Override public void didPrinterCoverClose() { events.add("CoverClose"); }
            @Override public void didCashDrawerOpen() { events.add("DrawerOpen"); }
            @Override public void didCashDrawerClose() { events.add("DrawerClose"); }
            @Override public void didBarcodeReaderImpossible() { events.add("ReaderImpossible"); }
            @Override public void didBarcodeReaderConnect() { events.add("ReaderConnect"); }
            @Override public void didBarcodeReaderDisconnect() { events.add("ReaderDisconnect"); }
            @Override public void didBarcodeDataReceive(byte[] data) { scans.add(data); }
            @Override public void didAccessoryConnectSuccess() { events.add("ConnectSuccess"); }
            @Override public void didAccessoryConnectFailure() { events.add("ConnectFailure"); }
            @Override public void didAccessoryDisconnect() { events.add("Disconnect"); }
        });
        return manager;
    }

    /** Runs the main looper until done, 20 s at most. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // The 20 s cap keeps a missing event from hanging the test; await then fails with the
        // recorded events as its message.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling runs whatever is posted to the main looper, where these callbacks arrive. The
            // sleep lets work on other threads move on between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the event has come the given number of times. */
    private void await(String event, int times) throws InterruptedException {
        waitUntil(() -> Collections.frequency(events, event) >= times);
        // Checking equality rather than a minimum catches an event that had come more often than
        // expected by the time the wait ended.
        assertEquals(events.toString(), times, Collections.frequency(events, event));
    }

    @After
    public void tearDown() {
        // disconnect returns false when nothing is open, so tests that already disconnected pass
        // through here.
        if (manager != null) {
            manager.disconnect();
        }
        printer.detach();
    }

    @Test
    public void connectReportsThePrinterAndDisconnectResetsStatuses() throws Exception {
        start(Type.Standard, "TCP:127.0.0.1");

        assertTrue(manager.connect());
        // The events come through the looper, so they are awaited after connect returns, before
        // the getters are read.
        await("ConnectSuccess", 1);
        await("DrawerClose", 1);
        assertEquals(Status.PrinterOnline, manager.getPrinterOnlineStatus());
        assertEquals(Status.PrinterPaperReady, manager.getPrinterPaperReadyStatus());
        assertEquals(Status.PrinterCoverClose, manager.getPrinterCoverOpenStatus());
        assertFalse("a second connect is refused", manager.connect());

        assertTrue(manager.disconnect());
        // After disconnect the port is gone and every status, the drawer's included, falls back to
        // Invalid.
        assertNull(manager.getPort());
        assertEquals(Status.Invalid, manager.getPrinterOnlineStatus());
        assertEquals(Status.Invalid, manager.getPrinterPaperReadyStatus());
        assertEquals(Status.Invalid, manager.getPrinterCoverOpenStatus());
        assertEquals(Status.Invalid, manager.getCashDrawerOpenStatus());
        assertFalse("nothing left to disconnect", manager.disconnect());
    }

    @Test
    public void eachStatusChangeGivesOneEvent() throws Exception {
        start(Type.Standard, "TCP:127.0.0.1").connect();
        await("DrawerClose", 1);

        // Each change is awaited before the next, so every change is seen on its own rather than
        // merged with the next one.
        printer.setOnline(false);
        await("Offline", 1);
        printer.setPaper(SimulatedPrinter.Paper.NearEmpty);
        await("PaperNearEmpty", 1);
        printer.setPaper(SimulatedPrinter.Paper.Empty);
        await("PaperEmpty", 1);
        printer.setCoverOpen(true);
        await("CoverOpen", 1);
        printer.setDrawerSwitch(true);
        await("DrawerOpen", 1);
        assertEquals(Status.CashDrawerOpen, manager.getCashDrawerOpenStatus());

        // The switch is still set; read as active low, the same input becomes closed, which is the
        // second DrawerClose.
        manager.setCashDrawerOpenActiveHigh(false);
        await("DrawerClose", 2);
        assertEquals(Status.CashDrawerClose, manager.getCashDrawerOpenStatus());
        assertEquals(Status.PrinterOffline, manager.getPrinterOnlineStatus());
        assertEquals(Status.PrinterPaperEmpty, manager.getPrinterPaperReadyStatus());
        assertEquals(Status.PrinterCoverOpen, manager.getPrinterCoverOpenStatus());

        // A printer that stops answering gives one Impossible, and good polls bring events back.
        printer.setAnswering(false);
        await("Impossible", 1);
        printer.setAnswering(true);
        // The printer is still offline, so the first good poll reports Offline again. The counts
        // below show one Impossible for the whole outage, no repeated PaperNearEmpty, and Online
        // only from the first connect.
        await("Offline", 2);
        assertEquals(1, Collections.frequency(events, "Impossible"));
        assertEquals(1, Collections.frequency(events, "PaperNearEmpty"));
        assertEquals(1, Collections.frequency(events, "Online"));
    }

    @Test
    public void failedConnectIsReported() throws Exception {
        start(Type.Standard, "TCP:127.0.0.1");
        // With the printer powered off, connect returns false, ConnectFailure is reported and no
        // port is kept.
        printer.setPoweredOn(false);

        assertFalse(manager.connect());
        await("ConnectFailure", 1);
        assertNull(manager.getPort());

        // The failed connect leaves nothing behind, so the next one opens the printer.
        printer.setPoweredOn(true);
        assertTrue(manager.connect());
    }

    @Test
    public void barcodeReaderStateAndScansReachTheListener() throws Exception {
        start(Type.WithBarcodeReader, "USB:SN001").connect();
        // Right after connect no reader is attached, so ReaderDisconnect is the first reader
        // event.
        await("ReaderDisconnect", 1);

        printer.setBarcodeReaderConnected(true);
        await("ReaderConnect", 1);
        printer.queueScan("4901234567894".getBytes());
        // The scan comes through the looper, so the test waits for it; the bytes arrive unchanged.
        waitUntil(() -> !scans.isEmpty());
        assertArrayEquals("4901234567894".getBytes(), scans.get(0));

        printer.setAnswering(false);
        // A printer that stops answering also marks the reader Impossible, in the event and in the
        // getter.
        await("ReaderImpossible", 1);
        assertEquals(Status.Impossible, manager.getBarcodeReaderConnectStatus());
    }

    @Test
    public void usbDetachReportsLossAndReconnectsWhenThePrinterIsBack() throws Exception {
        start(Type.Standard, "USB:SN001").connect();
        await("Online", 1);

        // The printer is switched off before the detach broadcast, so the port stays lost until
        // power returns.
        printer.setPoweredOn(false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        await("Disconnect", 1);
        assertNull(manager.getPort());

        printer.setPoweredOn(true);
        // The second Online comes without another connect call: the manager reopens the port by
        // itself once the printer is back.
        await("Online", 2);
        assertTrue(manager.getPort() != null);
    }

    @Test
    public void bluetoothLossCountsOnlyForThePortsDevice() throws Exception {
        start(Type.Standard, "BT:" + BT_ADDRESS.toLowerCase()).connect();
        await("Online", 1);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A disconnect of a different device must not count as losing the port. One idle delivers
        // the broadcast, since no event is expected.
        Intent other = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:12:F3:99:99:99"));
        context.sendBroadcast(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("Disconnect"));

        printer.setPoweredOn(false);
        // Uses the address as written, while the port name had it in lowercase.
        Intent own = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(BT_ADDRESS));
        context.sendBroadcast(own);
        await("Disconnect", 1);

        printer.setPoweredOn(true);
        // As with USB, the manager reconnects by itself without a new connect call.
        await("Online", 2);
    }
}
