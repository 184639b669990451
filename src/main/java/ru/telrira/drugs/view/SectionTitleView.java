/*
 * Draws a section heading: wrapped spannable text in the highlight colour, with an optional 1dp
 * divider along the bottom edge. setText stores the text and the hideLine flag, wraps the title
 * and requests layout. The view is only as tall as the title's outer height, and the divider sits
 * inside that height at the bottom. Drawing waits until a layout pass has reported a change.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;

public class SectionTitleView extends MeasuredView {
    private LinkTextView titleView;
    private View dividerView;
    private SpannableStringBuilder text;
    private boolean laidOut = false;
    /**
     * When true, the divider is still measured and laid out but is not drawn.
     */
    private boolean hideLine;

    public SectionTitleView(Context context) {
        super(context);
        dividerView = new View(getContext());
        dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
        ViewGroup.MarginLayoutParams dividerParams = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(1));
        // A 16dp left indent lines the divider up with the title's left margin.
        dividerParams.setMargins(Dimens.dp(16), 0, 0, 0);
        dividerView.setLayoutParams(dividerParams);

        setBackgroundResource(Dimens.itemBackground);
        setClickable(true);
        createTitleView();
    }

    private void createTitleView() {
        titleView = new LinkTextView(getContext());
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setTextSize(AppSettings.getTextSize());
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // This later call decides the size, so the title ends up two steps above the user's text
        // size.
        titleView.setTextSize(AppSettings.getTextSize() + 2);

        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The 16dp bottom margin leaves room inside the view's height for the divider, which is
        // drawn over it.
        params.setMargins(Dimens.dp(16), Dimens.dp(16), Dimens.dp(16), Dimens.dp(16));
        titleView.setLayoutParams(params);
    }

    public void setText(SpannableStringBuilder text, boolean hideLine) {
        this.text = text;
        this.hideLine = hideLine;
        // The text is wrapped to the screen width minus 16dp; for example, with a 1080px screen
        // and 16dp equal to 48px, the width is 1032px.
        titleView.setWrappedText(text, Dimens.screenWidth - Dimens.dp(16));
        requestLayout();
    }

    /**
     * Requests layout and returns false until onLayout has seen a change.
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
        drawChild(titleView, canvas);
        if (!hideLine)
            drawChild(dividerView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) laidOut = true;
        layoutWithMargins(titleView, startOffset, 0);
        // Measured height minus the divider's outer height puts the 1dp line on the bottom edge,
        // inside the title's bottom margin.
        layoutWithMargins(dividerView, 0, getMeasuredHeight() - getOuterHeight(dividerView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int spaceWidth = getPaddingLeft() + getPaddingRight();
        int spaceHeight = 0;
        // The divider is measured but not added to the height, since it overlaps the bottom of the
        // title's area.
        measureChild(dividerView, widthMeasureSpec, spaceWidth, heightMeasureSpec, spaceHeight);
        measureChild(titleView, widthMeasureSpec, 0, heightMeasureSpec, spaceHeight);
        spaceHeight += getOuterHeight(titleView);
        // Width comes from the parent spec, and height is just the title's outer height, margins
        // included.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), spaceHeight);
    }
}
