/*
 * Supplies an empty default for every callback, so a subclass overrides only the events it needs
 * and is passed to StarIoExtManager.setListener. Every callback runs on the thread whose Looper
 * the manager's Handler uses, which is the thread that constructed the manager.
 */
package com.starmicronics.starioextension.starioextmanager;

public abstract class StarIoExtManagerListener implements StarIoExtManagerEvents
{
    public void didPrinterImpossible()        {}
    public void didPrinterOnline()            {}
    public void didPrinterOffline()            {}
    public void didPrinterPaperReady()        {}
    public void didPrinterPaperNearEmpty() {}
    public void didPrinterPaperEmpty()        {}
    public void didPrinterCoverOpen()        {}
    public void didPrinterCoverClose()        {}
    public void didCashDrawerOpen()        {}
    public void didCashDrawerClose()        {}
    public void didBarcodeReaderImpossible()     {}
    public void didBarcodeReaderConnect()        {}
    public void didBarcodeReaderDisconnect()     {}
    public void didBarcodeDataReceive(byte[] data)     {}
    public void didAccessoryConnectSuccess()    {}
    public void didAccessoryConnectFailure()    {}
    public void didAccessoryDisconnect()        {}

}
