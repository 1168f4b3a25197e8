/*
 * Drives StarIoExtManager against a SimulatedPrinter attached under the same port name, and checks
 * the callbacks, listener events and status getters that result. Each test calls start, which
 * attaches the printer and builds a manager. The manager's listener and the shared callback append
 * event names to events, so assertions count strings in that list. Results arrive through the main
 * looper, so await and waitUntil idle it in a loop until the expected count appears. tearDown
 * disconnects whatever manager the test made and waits for one more Disconnected before it
 * detaches the printer, which frees the port name for the next test.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.starmicronics.stario.SimulatedPrinter;
import com.starmicronics.starioextension.StarIoExtManager.Type;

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
     * Uppercase here, while the Bluetooth test builds its port name from the lowercase form, so
     * the test expects the manager to match addresses that differ only in case.
     */
    private static final String BT_ADDRESS = "00:12:F3:11:22:33";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event names in arrival order; assertions count them, so a repeated event shows up as a count
     * above the expected one.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Scan payloads are kept apart from events so their bytes can be compared exactly.
     */
    private final List<byte[]> scans = new ArrayList<>();
    private SimulatedPrinter printer;
    private StarIoExtManager manager;

    /** Records the results as "Connected:RESULT" and "Disconnected". */
    private final IConnectionCallback callback = new IConnectionCallback() {
        @Override public void onConnected(ConnectResult connectResult) { events.add("Connected:" + connectResult); }
        @Override public void onDisconnected() { events.add("Disconnected"); }
    };

    /**
     * Sets both the printer and manager fields, which tearDown relies on, and returns the manager
     * so a test can chain connect.
     */
    private StarIoExtManager start(Type type, String portName) {
        printer = SimulatedPrinter.attach(portName);
        manager = new StarIoExtManager(type, portName, "", 10000, context);
        manager.setListener(new StarIoExtManagerListener() {
            @Override public void onPrinterImpossible() { events.add("Impossible"); }
            @Override public void onPrinterOnline() { events.add("Online"); }
            @Override public void onPrinterOffline() { events.add("Offline"); }
            @Override public void onPrinterPaperReady() { events.add("PaperReady"); }
            @Override public void onPrinterPaperNearEmpty() { events.add("PaperNearEmpty"); }
            @Override public void onPrinterPaperEmpty() { events.add("PaperEmpty"); }
            @Override public void onPrinterCoverOpen() { events.add("CoverOpen"); }
            @Override public void onPrinterCoverClose() { events.add("CoverClose"); }
            @Override public void onCashDrawerOpen() { events.add("DrawerOpen"); }
            @Override public void onCashDrawerClose() { events.add("DrawerClose"); }
            @Override public void onBarcodeReaderImpossible() { events.add("ReaderImpossible"); }
            @Override public void onBarcodeReaderConnect() { events.add("ReaderConnect"); }
            @Override public void onBarcodeReaderDisconnect() { events.add("ReaderDisconnect"); }
            @Override public void onBarcodeDataReceive(byte[] data) { scans.add(data); }
            @Override public void onStatusUpdate(String status) { events.add("Status:" + status); }
            @Override public void onAccessoryConnectSuccess() { events.add("AccessoryConnect"); }
            @Override public void onAccessoryConnectFailure() { events.add("AccessoryFailure"); }
            @Override public void onAccessoryDisconnect() { events.add("AccessoryDisconnect"); }
        });
        return manager;
    }

    /** Runs the main looper until done, 20 s at most. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Returns quietly at the deadline; callers assert afterwards, so a timeout shows as a
        // failed count rather than a hang. Each pass idles the main looper so posted work runs,
        // then sleeps 20 ms before checking again.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits until the event has come the given number of times. */
    private void await(String event, int times) throws InterruptedException {
        // Waits for at least times, then asserts exactly times, so an extra event fails the test
        // with the whole list in the message.
        waitUntil(() -> Collections.frequency(events, event) >= times);
        assertEquals(events.toString(), times, Collections.frequency(events, event));
    }

    @After
    public void tearDown() throws InterruptedException {
        if (manager != null) {
            // Counted first because a test may already have disconnected; one more Disconnected
            // shows this disconnect finished before the printer goes away.
            int disconnected = Collections.frequency(events, "Disconnected");
            manager.disconnect(callback);
            await("Disconnected", disconnected + 1);
        }
        printer.detach();
    }

    @Test
    public void connectReportsThePrinterAndDisconnectResetsStatuses() throws Exception {
        start(Type.Standard, "USB:SN001").connect(callback);
        // A second connect on the same manager is expected to report AlreadyConnected, while the
        // first still yields exactly one Success.
        manager.connect(callback);
        await("Connected:AlreadyConnected", 1);
        await("Connected:Success", 1);
        await("AccessoryConnect", 1);
        // With every printer state at its default, each status byte the printer returns is zero.
        await("Status:00000000", 1);
        assertEquals(StarIoExtManager.PrinterStatus.Online, manager.getPrinterOnlineStatus());

        // After disconnect the port is dropped and every status getter reads Invalid rather than
        // the last value seen.
        manager.disconnect(callback);
        await("Disconnected", 1);
        assertNull(manager.getPort());
        assertEquals(StarIoExtManager.PrinterStatus.Invalid, manager.getPrinterOnlineStatus());
        assertEquals(StarIoExtManager.PrinterPaperStatus.Invalid, manager.getPrinterPaperReadyStatus());
        assertEquals(StarIoExtManager.PrinterCoverStatus.Invalid, manager.getPrinterCoverOpenStatus());
        assertEquals(StarIoExtManager.CashDrawerStatus.Invalid, manager.getCashDrawerOpenStatus());
        assertEquals(StarIoExtManager.BarcodeReaderStatus.Invalid, manager.getBarcodeReaderConnectStatus());
    }

    @Test
    public void connectFailsWhenNoPrinterAnswers() throws Exception {
        start(Type.Standard, "BT:" + BT_ADDRESS);
        // The printer is off, so opening its port throws, and the test expects both Failure and
        // AccessoryFailure on this BT port.
        printer.setPoweredOn(false);

        manager.connect(callback);
        await("Connected:Failure", 1);
        await("AccessoryFailure", 1);
        assertNull(manager.getPort());

        // The failed connect leaves nothing behind, so the next one opens the printer.
        printer.setPoweredOn(true);
        manager.connect(callback);
        await("Connected:Success", 1);
    }

    @Test
    public void statusChangesGiveEventsAndTheStatusWord() throws Exception {
        start(Type.Standard, "TCP:127.0.0.1").connect(callback);
        await("Status:00000000", 1);

        // The expected words follow the printer's four reply bytes in hex. Going offline sets 0x08
        // in the first byte, giving 08000000.
        printer.setOnline(false);
        await("Status:08000000", 1);
        // Near-empty sets 0x04 in the last byte: 08000004.
        printer.setPaper(SimulatedPrinter.Paper.NearEmpty);
        await("Status:08000004", 1);
        // Cover open adds 0x20 to the first byte: 0x08 | 0x20 = 0x28.
        printer.setCoverOpen(true);
        await("Status:28000004", 1);
        // The printer's reply now carries only 0x08 in its last byte, yet the test expects 0c,
        // with both the near-empty and empty bits set.
        printer.setPaper(SimulatedPrinter.Paper.Empty);
        await("Status:2800000c", 1);
        // The drawer switch adds 0x04 to the first byte: 0x28 | 0x04 = 0x2c.
        printer.setDrawerSwitch(true);
        await("Status:2c00000c", 1);
        // Once the drawer counts as open only when the switch is low, the still-high switch reads
        // as closed. The word drops 0x04, and a second DrawerClose comes after the one sent with
        // the first status.
        manager.setCashDrawerOpenActiveHigh(false);
        await("Status:2800000c", 2);

        // Each change is expected to fire its event once, however many polls saw the same state.
        assertEquals(Collections.frequency(events, "Offline"), 1);
        assertEquals(Collections.frequency(events, "PaperNearEmpty"), 1);
        assertEquals(Collections.frequency(events, "PaperEmpty"), 1);
        assertEquals(Collections.frequency(events, "CoverOpen"), 1);
        assertEquals(Collections.frequency(events, "DrawerOpen"), 1);
        assertEquals(Collections.frequency(events, "DrawerClose"), 2);
        assertEquals(StarIoExtManager.CashDrawerStatus.Close, manager.getCashDrawerOpenStatus());
        assertEquals(StarIoExtManager.PrinterPaperStatus.Empty, manager.getPrinterPaperReadyStatus());
        assertEquals(StarIoExtManager.PrinterCoverStatus.Open, manager.getPrinterCoverOpenStatus());
    }

    @Test
    public void barcodeScansArriveAndASilentReaderOnTcpIsClosedAndRetried() throws Exception {
        // The reader starts unplugged, so its state reply lacks 0x02 and the first report is
        // ReaderDisconnect.
        start(Type.OnlyBarcodeReader, "TCP:127.0.0.1").connect(callback);
        await("ReaderDisconnect", 1);

        // Plugging the reader in sets 0x02 in the state reply, which the test expects to give
        // ReaderConnect.
        printer.setBarcodeReaderConnected(true);
        await("ReaderConnect", 1);
        // A queued scan sets 0x01 in the state reply. The data command returns a six-byte header
        // followed by the scan, and the listener is expected to get just the 13 payload bytes.
        printer.queueScan("4901234567894".getBytes());
        waitUntil(() -> !scans.isEmpty());
        assertArrayEquals("4901234567894".getBytes(), scans.get(0));

        // A non-answering printer still takes writes but replies nothing. The test expects
        // ReaderImpossible, then a second ReaderConnect once answering resumes.
        printer.setAnswering(false);
        await("ReaderImpossible", 1);
        printer.setAnswering(true);
        await("ReaderConnect", 2);
        assertFalse("no printer events for a reader-only manager", events.contains("Online"));
    }

    @Test
    public void usbDetachClosesThePortAndTheRetryReconnects() throws Exception {
        start(Type.Standard, "USB:SN001").connect(callback);
        await("AccessoryConnect", 1);
        await("Online", 1);

        // Powered off before the broadcast, so the port is already cut off when the manager reacts
        // to the detach.
        printer.setPoweredOn(false);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        await("AccessoryDisconnect", 1);
        waitUntil(() -> manager.getPort() == null);
        assertNull(manager.getPort());

        // Powering on does not revive the old port, so the second AccessoryConnect and Online can
        // only come from a newly opened one.
        printer.setPoweredOn(true);
        await("AccessoryConnect", 2);
        await("Online", 2);
    }

    @Test
    public void bluetoothLossOfThePortsDeviceClosesAndReconnects() throws Exception {
        // The first broadcast names another address and must be ignored; the second names this
        // port's device in uppercase and must be taken.
        start(Type.Standard, "BT:" + BT_ADDRESS.toLowerCase()).connect(callback);
        await("Online", 1);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:12:F3:99:99:99")));
        // One idle delivers the broadcast and whatever it posts, so a wrongful AccessoryDisconnect
        // would already be in events.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(events.contains("AccessoryDisconnect"));

        printer.setPoweredOn(false);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(BT_ADDRESS)));
        await("AccessoryDisconnect", 1);

        printer.setPoweredOn(true);
        await("AccessoryConnect", 2);
        await("Online", 2);
    }

    @Test
    public void tcpPrinterSwitchedOffIsImpossibleClosedAndReconnected() throws Exception {
        start(Type.Standard, "TCP:127.0.0.1").connect(callback);
        await("Online", 1);

        // No broadcast comes on TCP. The test expects Impossible and the word 08000000, though the
        // printer's online flag is unchanged, and then the port dropped.
        printer.setPoweredOn(false);
        await("Impossible", 1);
        await("Status:08000000", 1);
        waitUntil(() -> manager.getPort() == null);
        assertNull(manager.getPort());

        // The old port stays dead, so Online again and a non-null port mean a new port was opened.
        printer.setPoweredOn(true);
        await("Online", 2);
        assertNotNull(manager.getPort());
        assertFalse("no accessory events on TCP", events.contains("AccessoryDisconnect"));
    }
}
