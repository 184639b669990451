/*
 * Builds a heading in one TextView with a medium sans-serif face at size 24 and the theme
 * highlight color, aligned to the start rather than centered. set stores the text and shows it, or
 * hides the view for a null or empty string. setExtraTopMargin pushes the heading down by an
 * amount the caller gives.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.Dimens;

public class TitleView extends FrameLayout {
    private TextView titleView;
    private String text;

    public TitleView(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        // The float overload reads 24 as scaled pixels.
        titleView.setTextSize(24);
        FrameLayout.LayoutParams titleViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleViewLayoutParams.setMargins(Dimens.dp(16), Dimens.dp(16), Dimens.dp(16), Dimens.dp(0));
        titleView.setLayoutParams(titleViewLayoutParams);
        // Padding is set to zero so that only the margins above space out the heading.
        titleView.setPadding(Dimens.dp(0), Dimens.dp(0), Dimens.dp(0), Dimens.dp(0));
        addView(titleView);
    }

    private void updateText() {
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(text);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public void set(String text) {
        this.text = text;
        updateText();
    }

    /**
     * The argument is added to the Dimens.dp(16) top margin without conversion, so it must already
     * be in pixels. The params are built fresh on each call, so repeated calls replace rather than
     * add: passing 30 twice still gives Dimens.dp(16) plus 30.
     */
    public void setExtraTopMargin(int marginWithoutStatusBar) {
        FrameLayout.LayoutParams titleViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleViewLayoutParams.setMargins(
                Dimens.dp(16),
                Dimens.dp(16) + marginWithoutStatusBar,
                Dimens.dp(16),
                Dimens.dp(0)
        );
        titleView.setLayoutParams(titleViewLayoutParams);
    }
}
