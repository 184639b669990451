/*
 * Builds an alert dialog around a single-line EditText inside a padded frame, prefilled with the
 * group's title when a group is being edited. newInstance stores the title, hint, group and
 * callback in fields, and onCreateDialog reads them. On OK the callback gets the group's key, or a
 * freshly made one, together with the trimmed text. Cancel only closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.notify.Dimens;
import ru.telrira.drugs.lite.R;
import ru.telrira.drugs.model.BookmarksGroup;

/**
 * Dialog with one text field for a bookmarks group title. With a group it edits that group's
 * title; without one, OK names a new group whose key is the creation time, so newer groups sort
 * first.
 */
public class SimpleEditTextDialog extends DialogFragment {

    public interface Callback {
        /**
         * Gets the group id and the trimmed title; this dialog ignores the returned string.
         */
        String onResult(String groupId, String title);
    }

    private String title;
    private String hint;
    private BookmarksGroup group;
    private Callback callback;

    public static SimpleEditTextDialog newInstance(String title, String hint, BookmarksGroup group, Callback callback) {
        SimpleEditTextDialog dialog = new SimpleEditTextDialog();
        dialog.title = title;
        dialog.hint = hint;
        dialog.group = group;
        dialog.callback = callback;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getContext());
        editText.setSingleLine(true);
        editText.setHint(hint);
        if (group != null) {
            editText.setText(group.title);
            // Puts the cursor after the existing text, so typing adds to the title rather than
            // replacing it.
            editText.setSelection(editText.length());
        }
        FrameLayout container = new FrameLayout(getContext());
        // 20dp padding at the sides and 8dp at the top, with none at the bottom.
        container.setPadding(Dimens.dp(20), Dimens.dp(8), Dimens.dp(20), 0);
        container.addView(editText);

        return new AlertDialog.Builder(getContext())
                .setTitle(title)
                .setView(container)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // A new key is the millisecond clock as decimal text, so a group made
                        // later gets a larger number.
                        String groupId = group != null ? group.key : String.valueOf(System.currentTimeMillis());
                        if (callback != null) {
                            // The title can be empty after trimming, and it is passed on as it is.
                            callback.onResult(groupId, editText.getText().toString().trim());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
