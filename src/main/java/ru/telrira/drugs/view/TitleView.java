/*
 * Shows one heading in the theme highlight colour, two units above the app's text size, centred
 * horizontally. The text is never set in this class and is filled through getTitleView. Height
 * follows the heading's outer height. onLayout splits the leftover width evenly to centre the
 * heading, and nothing is drawn until a changed layout has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import app.util.ThemeResolver;
import app.notify.AppSettings;

import static app.notify.Dimens.dp;

public class TitleView extends MeasuredView {

    private LinkTextView title;

    private boolean laidOut = false;

    public TitleView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        title = new LinkTextView(getContext());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(ThemeResolver.getHighlightColor());
        // The app's text size is read once, at construction, so a setting of 16 gives a heading of
        // 18.
        title.setTextSize(AppSettings.getTextSize() + 2);
        OffsetLayoutParams layoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(16), dp(0), dp(16), dp(0));
        title.setLayoutParams(layoutParams);
        title.setPadding(dp(0), dp(0), dp(0), dp(0));
    }

    public LinkTextView getTitleView() {
        return title;
    }

    // Keeps requesting a layout until the first changed layout pass has run
    protected boolean isReadyToDraw() {
        if (!laidOut) requestLayout();
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Frames before the first changed layout are skipped, since the heading has not been
        // positioned yet.
        if (!isReadyToDraw())
            return;

        super.onDraw(canvas);
        drawChild(title, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }

        int extraSpace = getMeasuredWidth() - getOuterWidth(title);
        // Half the leftover width goes to the left. A 400px row with a 300px outer title gives
        // extraSpace 100 and an offset of 50.
        int leftMargin = extraSpace / 2;

        layoutWithMargins(title, leftMargin, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int vOffset = 0;

        int width = getPaddingLeft() + getPaddingRight();

        measureChild(title, widthMeasureSpec, width, heightMeasureSpec, vOffset);
        vOffset += getOuterHeight(title);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, vOffset);
    }
}
