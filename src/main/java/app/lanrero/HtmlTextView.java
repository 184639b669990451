/*
 * Shows HTML-formatted text in a single TextView with fixed margins, sized from the app font
 * setting and colored with the theme highlight color. set stores the markup, and updateText parses
 * it with Html.fromHtml, or hides the view when the string is null or empty.
 */
package app.lanrero;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class HtmlTextView extends FrameLayout {
    public TextView textView;
    private String text;

    public HtmlTextView(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        textView = new TextView(getContext());
        textView.setTextColor(ThemeResolver.getHighlightColor());
        // The single-argument setTextSize reads the font setting as scaled pixels.
        textView.setTextSize(AppSettings.getFontSize());
        FrameLayout.LayoutParams textViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        textViewLayoutParams.setMargins(Dimens.dp(16), Dimens.dp(12), Dimens.dp(16), Dimens.dp(12));
        textView.setLayoutParams(textViewLayoutParams);
        // This plain, unparsed placeholder from a string resource shows until set is called.
        textView.setText(getContext().getString(R.string.instructions_for_use));
        addView(textView);
    }

    private void updateText() {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(VISIBLE);
            textView.setText(Html.fromHtml(text));
        }
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }

}
