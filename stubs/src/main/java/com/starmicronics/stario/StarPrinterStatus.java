/*
 * Stand-in for the port library's StarPrinterStatus (that library can't be had here): the printer
 * state parsed by StarIOPort.retreiveStatus, with rawLength the count of status bytes received.
 */
package com.starmicronics.stario;

public class StarPrinterStatus {
    public boolean offline;
    public boolean coverOpen;
    public boolean compulsionSwitch;
    public boolean receiptPaperEmpty;
    public boolean receiptPaperNearEmptyInner;
    public boolean receiptPaperNearEmptyOuter;
    public int rawLength;
}
