/*
 * Shows a short toast with a fixed prefix followed by the given title, using the context held by
 * App.instanceRef.
 */
package app.ads;

import android.widget.Toast;

import ru.telrira.drugs.App;

/**
 * Short toast telling that a drug was put into the bookmarks.
 */
public class ToastHelper {

    public static void show(String title) {
        Toast.makeText(App.instanceRef.get(), "Добавлено в Аптечку: " + title, Toast.LENGTH_SHORT).show();
    }
}
