/*
 * Callbacks for changes in printer, cash drawer, barcode reader and accessory state, each with an
 * empty body so a subclass overrides only the events it cares about.
 */
package com.starmicronics.starioextension;

/**
 * Abstract with no abstract methods, so it can only be used through a subclass, such as an
 * anonymous one.
 */
public abstract class StarIoExtManagerListener {
    public void onPrinterImpossible() {}
    public void onPrinterOnline() {}
    public void onPrinterOffline() {}
    public void onPrinterPaperReady() {}
    public void onPrinterPaperNearEmpty() {}
    public void onPrinterPaperEmpty() {}
    public void onPrinterCoverOpen() {}
    public void onPrinterCoverClose() {}
    public void onCashDrawerOpen() {}
    public void onCashDrawerClose() {}
    public void onBarcodeReaderImpossible() {}
    public void onBarcodeReaderConnect() {}
    public void onBarcodeReaderDisconnect() {}
    public void onBarcodeDataReceive(byte[] data) {}
    /**
     * status is the printer state as eight lowercase hex digits.
     */
    public void onStatusUpdate(String status) {}
    public void onAccessoryConnectSuccess() {}
    public void onAccessoryConnectFailure() {}
    public void onAccessoryDisconnect() {}
}
