/*
 * Draws a fixed-height 64dp history row: a grey history icon near the left, a title starting 80dp
 * in, and a 1dp divider along the bottom, indented to line up with the title. The constructor
 * builds all three parts and makes the row clickable with the item background, and callers reach
 * the parts through the getters. onMeasure measures each child but always reports 64dp, onLayout
 * centres the icon and title vertically in that height, and onDraw paints nothing until a layout
 * pass has reported a change.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class HistoryItemView extends MeasuredView {
    private LinkTextView titleView;
    private ImageView iconView;
    private boolean laidOut = false;
    private View lineView;

    protected HistoryItemView(Context context) {
        super(context);
        iconView = new ImageView(getContext());
        iconView.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));

        ViewGroup.MarginLayoutParams iconParams = new OffsetLayoutParams(Dimens.dp(48), Dimens.dp(48));
        // A 16dp left margin plus the 48dp box ends the icon at 64dp, which leaves 16dp before the
        // title's 80dp start.
        iconParams.setMargins(Dimens.dp(16), Dimens.dp(0), Dimens.dp(0), Dimens.dp(0));
        iconView.setImageResource(R.drawable.ic_history_black_24dp);
        // A fixed colour rather than a theme colour, so the icon looks the same under any theme.
        iconView.setColorFilter(0xFF757575);
        iconView.setLayoutParams(iconParams);

        titleView = new LinkTextView(getContext());
        titleView.setTextColor(0xFF212121);
        // When bold titles are on, the title gets the medium typeface and is two size steps above
        // the setting; otherwise it uses the setting as is.
        if (AppSettings.current().isBoldTitles()) {
            titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            titleView.setTextSize(AppSettings.getTextSize() + 2);
        } else titleView.setTextSize(AppSettings.getTextSize());
        ViewGroup.MarginLayoutParams titleParams = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.setMargins(Dimens.dp(80), Dimens.dp(12), Dimens.dp(12), Dimens.dp(16));
        titleView.setLayoutParams(titleParams);
        titleView.setText(getContext().getString(R.string.instructions_for_use));

        lineView = new View(getContext());
        lineView.setBackgroundColor(ThemeResolver.getPrimaryColor());
        ViewGroup.MarginLayoutParams lineParams = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(1));
        // The 80dp left indent matches the title's left margin, so the divider starts under the
        // text, not under the icon.
        lineParams.setMargins(Dimens.dp(80), 0, 0, 0);
        lineView.setLayoutParams(lineParams);

        setBackgroundResource(Dimens.itemBackground);
        setClickable(true);
    }

    public ImageView getIconView() {
        return this.iconView;
    }

    public View getLineView() {
        return lineView;
    }

    public LinkTextView getTitleView() {
        return titleView;
    }

    /**
     * Requests layout until a changed layout has happened, then returns true from then on.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut)
            requestLayout();
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut()) return;
        super.onDraw(canvas);
        drawChild(iconView, canvas);
        drawChild(titleView, canvas);
        drawChild(lineView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // laidOut stays true once a changed layout has set it.
        if (changed) laidOut = true;

        // Icon and title centered vertically, divider at the bottom
        layoutWithMargins(iconView, 0, (b - t - getOuterHeight(iconView)) / 2);
        // (b - t - outer height) / 2 centres each child: in a 192px row, a 144px icon gets a top
        // of 24px.
        layoutWithMargins(titleView, 0, (b - t - getOuterHeight(titleView)) / 2);
        // The divider's outer height is subtracted from the row height so it fills the bottom
        // pixel rows.
        layoutWithMargins(lineView, 0, (b - t - getOuterHeight(lineView)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int spaceWidth = getPaddingLeft() + getPaddingRight();
        int spaceHeight = 0;

        measureChild(titleView, widthMeasureSpec, spaceWidth, heightMeasureSpec, spaceHeight);
        spaceHeight += getOuterHeight(titleView);

        measureChild(lineView, widthMeasureSpec, spaceWidth, heightMeasureSpec, spaceHeight);
        spaceHeight += getOuterHeight(lineView);

        measureChild(iconView, widthMeasureSpec, spaceWidth, heightMeasureSpec, spaceHeight);
        // Reports a fixed 64dp height whatever the children measured; the running spaceHeight is
        // only passed to the later measureChild calls.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Dimens.dp(64));
    }
}
