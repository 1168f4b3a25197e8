/*
 * Runs one session end to end. It builds a logo and a line of text into StarPrnt commands,
 * connects a WithBarcodeReader manager to a SimulatedPrinter on TCP, and writes the commands
 * straight to the manager's port. It then waits for a queued scan and disconnects. The three
 * boolean fields are set by the callback and listener and polled by runUntil, which idles the main
 * looper so they get delivered. Each step prints what it sees.
 */
package com.example.receipt;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.starmicronics.stario.SimulatedPrinter;
import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExtManager;
import com.starmicronics.starioextension.StarIoExtManagerListener;
import com.starmicronics.starioextension.commandbuilder.SCBAlignment;
import com.starmicronics.starioextension.commandbuilder.StarPrntCommandBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The library in use as an app uses it, under Robolectric: it prints what happens and asserts
 * nothing. The printer is the simulated one from stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
    private static final String PORT_NAME = "TCP:127.0.0.1";

    /**
     * Only Success sets connected, so Failure or AlreadyConnected leaves the wait below to run out
     * its 20 s.
     */
    private boolean connected = false;
    private boolean disconnected = false;
    private boolean scanned = false;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedPrinter printer = SimulatedPrinter.attach(PORT_NAME);
        System.out.println("Simulated printer attached on " + PORT_NAME);

        // A 64 x 32 logo: a frame with a diagonal through it.
        Bitmap logo = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        logo.eraseColor(Color.WHITE);
        // Black rows 0 and 31, columns 0 and 63, and the diagonal y = x / 2, which runs from (0,
        // 0) to (63, 31): at x = 63, 63 / 2 = 31.
        for (int x = 0; x < 64; x++) {
            logo.setPixel(x, 0, Color.BLACK);
            logo.setPixel(x, 31, Color.BLACK);
            logo.setPixel(x, x / 2, Color.BLACK);
        }
        for (int y = 0; y < 32; y++) {
            logo.setPixel(0, y, Color.BLACK);
            logo.setPixel(63, y, Color.BLACK);
        }

        StarPrntCommandBuilder builder = new StarPrntCommandBuilder();
        builder.appendAlignmentBitmap(logo, false, SCBAlignment.Position.Center);
        builder.writeBytes("Thank you\n".getBytes());
        // size() counts commands, not bytes; the byte total is summed in the send loop.
        System.out.println("Builder made " + builder.getBuffer().size() + " commands");

        StarIoExtManager manager = new StarIoExtManager(StarIoExtManager.Type.WithBarcodeReader, PORT_NAME, "", 10000, context);
        manager.setListener(new StarIoExtManagerListener() {
            @Override public void onPrinterImpossible() { System.out.println("listener: printer impossible"); }
            @Override public void onPrinterOnline() { System.out.println("listener: printer online"); }
            @Override public void onPrinterOffline() { System.out.println("listener: printer offline"); }
            @Override public void onPrinterPaperReady() { System.out.println("listener: paper ready"); }
            @Override public void onPrinterPaperNearEmpty() { System.out.println("listener: paper near empty"); }
            @Override public void onPrinterPaperEmpty() { System.out.println("listener: paper empty"); }
            @Override public void onPrinterCoverOpen() { System.out.println("listener: cover open"); }
            @Override public void onPrinterCoverClose() { System.out.println("listener: cover close"); }
            @Override public void onCashDrawerOpen() { System.out.println("listener: cash drawer open"); }
            @Override public void onCashDrawerClose() { System.out.println("listener: cash drawer close"); }
            @Override public void onBarcodeReaderImpossible() { System.out.println("listener: barcode reader impossible"); }
            @Override public void onBarcodeReaderConnect() { System.out.println("listener: barcode reader connect"); }
            @Override public void onBarcodeReaderDisconnect() { System.out.println("listener: barcode reader disconnect"); }
            @Override public void onStatusUpdate(String status) { System.out.println("listener: status " + status); }
            @Override public void onAccessoryConnectSuccess() { System.out.println("listener: accessory connect success"); }
            @Override public void onAccessoryConnectFailure() { System.out.println("listener: accessory connect failure"); }
            @Override public void onAccessoryDisconnect() { System.out.println("listener: accessory disconnect"); }

            @Override
            public void onBarcodeDataReceive(byte[] data) {
                System.out.println("listener: barcode data \"" + new String(data) + "\"");
                scanned = true;
            }
        });

        IConnectionCallback callback = new IConnectionCallback() {
            @Override
            public void onConnected(ConnectResult connectResult) {
                System.out.println("callback: connected, " + connectResult);
                connected = connectResult == ConnectResult.Success;
            }

            @Override
            public void onDisconnected() {
                System.out.println("callback: disconnected");
                disconnected = true;
            }
        };

        manager.connect(callback);
        // The port is used only after the Success callback has set connected.
        runUntil(() -> connected);

        int sent = 0;
        // Holds the manager's monitor for the whole loop, so other code synchronized on the
        // manager can't use the port between commands.
        synchronized (manager) {
            for (Object command : builder.getBuffer()) {
                byte[] bytes = (byte[]) command;
                // Each write reaches SimulatedPrinter.receive, which keeps bytes matching none of
                // its commands as print data, so sent can be compared with the count printed
                // below.
                manager.getPort().writePort(bytes, 0, bytes.length);
                sent += bytes.length;
            }
        }
        System.out.println("Sent " + sent + " bytes; the printer received " + printer.getPrintData().length);

        printer.setBarcodeReaderConnected(true);
        // The scan leaves the printer only in reply to the barcode data command, so scanned is set
        // once the manager has asked for it.
        printer.queueScan("4901234567894".getBytes());
        System.out.println("Scan queued on the barcode reader");
        runUntil(() -> scanned);

        manager.disconnect(callback);
        runUntil(() -> disconnected);
        // As the manager test checks, the status reads Invalid after disconnect.
        System.out.println("Printer online status after disconnect: " + manager.getPrinterOnlineStatus());
        // Frees the port name and powers the printer off.
        printer.detach();
    }

    /** Lets the main looper deliver callbacks until done, 20 s at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // Returns silently at the deadline, so a missed callback shows only in the output of later
        // steps.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
