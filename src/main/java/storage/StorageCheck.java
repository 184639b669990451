/*
 * Reports true when the external storage state is MEDIA_MOUNTED; read-only or any other state
 * counts as unavailable.
 */
package storage;

import android.os.Environment;

/**
 * Whether shared external storage is mounted for reading and writing.
 */
public class StorageCheck {

    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
