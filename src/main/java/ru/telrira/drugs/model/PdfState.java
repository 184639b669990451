/*
 * Tracks a load state as an int code. A new instance starts at LOADING (1).
 */
package ru.telrira.drugs.model;

public class PdfState {
    static public int LOADING = 1;
    static public int LOADED = 2;
    static public int FAILED_TO_LOAD = 3;

    public int state;

    public PdfState() {
        state = PdfState.LOADING;
    }
}
