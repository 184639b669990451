/*
 * Shows a tappable header row: a title TextView on the left and a Dimens.dp(48) square icon pinned
 * to the end, over a selectable-item background. setText stores the heading and an expanded flag,
 * and setContentVisible picks the icon from that flag and from whether the section content is
 * shown. The icon has no image until setContentVisible runs, and a later setText does not refresh
 * it, so setContentVisible must be called after setText for a new flag to show.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class ExpandableHeaderView extends FrameLayout {
    private TextView titleView;
    private boolean expanded = false;

    private String text;

    private ImageView arrowView;

    public ExpandableHeaderView(final Context context) {
        super(context);
        initViews();


        // The icon is added after the title, so it draws above it. The title's end margin of
        // Dimens.dp(48) matches this icon's width, so the text does not run under it.
        arrowView = new ImageView(getContext());
        arrowView.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        LayoutParams layoutParams = new LayoutParams(
                Dimens.dp(48),
                Dimens.dp(48)
        );

        layoutParams.setMargins(Dimens.dp(0), Dimens.dp(4), Dimens.dp(0), Dimens.dp(0));
        layoutParams.gravity = Gravity.END;
        arrowView.setLayoutParams(layoutParams);

        addView(arrowView);

        setBackgroundResource(Dimens.selectableItemBackgroundId);
        setClickable(true);
    }

    private void initViews() {
        titleView = new TextView(getContext());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setTextSize(20);
        FrameLayout.LayoutParams titleViewLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleViewLayoutParams.setMargins(Dimens.dp(16), Dimens.dp(12), Dimens.dp(48), Dimens.dp(12));
        titleView.setLayoutParams(titleViewLayoutParams);
        // This placeholder heading comes from a string resource and shows until setText supplies a
        // heading; an empty or null heading hides the title instead.
        titleView.setText(getContext().getString(R.string.instructions_for_use));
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

    public void setText(String text, boolean expanded) {
        this.text = text;
        this.expanded = expanded;
        updateText();
    }

    /**
     * There are four possible icons. With expanded set, visible content gives the remove icon and
     * hidden content gives the delete icon; otherwise visible gives the up arrow and hidden gives
     * the down arrow. The tint is applied again on each call with the current highlight color.
     */
    public void setContentVisible(boolean contentVisible) {
        if (expanded) {
            arrowView.setImageResource(
                    contentVisible ?
                            ThemeResolver.getRemoveIconRes() :
                            ThemeResolver.getDeleteIconRes()
            );
        } else {
            arrowView.setImageResource(
                    contentVisible ?
                            ThemeResolver.getArrowUpIconRes() :
                            ThemeResolver.getArrowDownIconRes()
            );
        }

        arrowView.setColorFilter(ThemeResolver.getHighlightColor());
    }
}
