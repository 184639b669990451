/*
 * Builds a one-line heading in a single TextView, centered both as a child and in its own text, in
 * a medium sans-serif face at size 24 and the theme highlight color. Callers pass the heading to
 * set, which stores it and then shows or hides the TextView. setExtraTopMargin can push the
 * heading further down.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.Dimens;

public class CenteredTitleView extends FrameLayout {
    private TextView titleView;

    private String text;

    public CenteredTitleView(final Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams titleViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleViewLayoutParams.setMargins(Dimens.dp(16), Dimens.dp(16), Dimens.dp(16), Dimens.dp(0));
        titleViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleView.setLayoutParams(titleViewLayoutParams);
        titleView.setPadding(Dimens.dp(0), Dimens.dp(0), Dimens.dp(0), Dimens.dp(0));
        addView(titleView);
    }

    /**
     * Null and empty strings both count as empty, so either one hides the title with GONE and it
     * takes no room. Until set is first called, the TextView stays visible with no text and keeps
     * its top margin.
     */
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
     * New layout params are built each time, so calls do not add up: an argument of 40 always
     * gives a top margin of Dimens.dp(16) plus 40 pixels. The new params carry no gravity, but the
     * width is MATCH_PARENT and the text gravity set in initViews still centers the text.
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
