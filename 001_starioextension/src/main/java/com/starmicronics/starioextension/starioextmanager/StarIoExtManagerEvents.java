/*
 * Callbacks that StarIoExtManager's EventDispatcher invokes on the handler's thread, one for each
 * internal event type. This interface is package-private, so clients implement it through
 * StarIoExtManagerListener, and only didBarcodeDataReceive carries data.
 */
package com.starmicronics.starioextension.starioextmanager;

interface StarIoExtManagerEvents
{
    void didPrinterImpossible();
    void didPrinterOnline();
    void didPrinterOffline();
    void didPrinterPaperReady();
    void didPrinterPaperNearEmpty();
    void didPrinterPaperEmpty();
    void didPrinterCoverOpen();
    void didPrinterCoverClose();
    void didCashDrawerOpen();
    void didCashDrawerClose();
    void didBarcodeReaderImpossible();
    void didBarcodeReaderConnect();
    void didBarcodeReaderDisconnect();
    void didBarcodeDataReceive(byte[] data);
    void didAccessoryConnectSuccess();
    void didAccessoryConnectFailure();
    void didAccessoryDisconnect();
}
