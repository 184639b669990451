/*
 * Download state of one PDF, with the strings starting empty and the numbers at zero. The copy
 * constructor copies every field, and since these are primitives and strings, the copy can change
 * without touching the original.
 */
package ru.telrira.drugs.model;

public class PdfFile {

    public String key = "";
    public String md5 = "";
    public String json = "";
    public int size = 0;
    public boolean isLocalFileExists = false;
    public boolean isDownloading = false;
    public int progress = 0;

    public PdfFile() {

    }

    public PdfFile(PdfFile pdfFile) {
        key = pdfFile.key;
        md5 = pdfFile.md5;
        json = pdfFile.json;
        size = pdfFile.size;
        isLocalFileExists = pdfFile.isLocalFileExists;
        isDownloading = pdfFile.isDownloading;
        progress = pdfFile.progress;
    }
}
