/*
 * Describes one downloadable file: title, name, size as a number and as text, visibility, whether
 * a local copy exists, and download progress.
 */
package ru.telrira.drugs.model;

public class FileData {

    public String title = "";
    public String fileName = "";
    public int size = 0;
    public String description = "";
    public boolean visible = false;
    public String sizeStr = "";
    public boolean isLocalFileExists = false;
    public String registrationNumber = "";
    public boolean isDownloading = false;
    public int progress = 0;

    public FileData() {

    }
    /**
     * Field-by-field copy. All fields are primitives or strings, so the copy shares no mutable
     * state with its source.
     */
    public FileData(FileData fileData) {
        title = fileData.title;
        fileName = fileData.fileName;
        size = fileData.size;
        description = fileData.description;
        visible = fileData.visible;
        sizeStr = fileData.sizeStr;
        isLocalFileExists = fileData.isLocalFileExists;
        registrationNumber = fileData.registrationNumber;
        isDownloading = fileData.isDownloading;
        progress = fileData.progress;
    }
}
