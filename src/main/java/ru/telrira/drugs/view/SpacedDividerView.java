/*
 * Draws a full-width 1dp line in the theme's primary colour, with 36dp of space above and below
 * and no side insets. Width follows the spec and height follows the line's outer height. Nothing
 * is drawn until a changed layout has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import app.util.ThemeResolver;

import static app.notify.Dimens.dp;

public class SpacedDividerView extends MeasuredView {

    private boolean laidOut = false;

    private View divider;

    public SpacedDividerView(Context context) {
        super(context);

        divider = new View(getContext());
        divider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        OffsetLayoutParams dividerLayoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        // The 36dp top and bottom margins give the row its spacing, and the zero side margins let
        // the line reach both edges.
        dividerLayoutParams.setMargins(dp(0), dp(36), dp(0), dp(36));
        divider.setLayoutParams(dividerLayoutParams);
    }

    // Keeps requesting a layout until the first changed layout pass has run
    protected boolean isReadyToDraw() {
        if (!laidOut) requestLayout();
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Frames before the first changed layout are skipped, since the line has not been placed
        // yet.
        if (!isReadyToDraw())
            return;

        super.onDraw(canvas);
        drawChild(divider, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }

        layoutWithMargins(divider, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int vOffset = 0;

        // Only the padding is passed as width, unlike DividerView's extra 32dp, because this line
        // has no side insets.
        int width = getPaddingLeft() + getPaddingRight();

        measureChild(divider, widthMeasureSpec, width, heightMeasureSpec, vOffset);
        vOffset += getOuterHeight(divider);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, vOffset);
    }
}
