/*
 * Draws a 1dp horizontal line in the theme's primary colour, inset 16dp from each side. When the
 * view is built as spaced, the line also gets 8dp above and below. The row takes its width from
 * the spec and its height from the line's outer height. Nothing is drawn until a changed layout
 * has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import app.util.ThemeResolver;

import static app.notify.Dimens.dp;

public class DividerView extends MeasuredView {

    private boolean laidOut = false;
    private boolean spaced;

    private View divider;

    public DividerView(Context context, boolean spaced) {
        super(context);

        this.spaced = spaced;

        divider = new View(getContext());
        divider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        OffsetLayoutParams dividerLayoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        // Spaced rows add 8dp above and below the line; otherwise the line has only its 16dp side
        // insets.
        if (this.spaced) {
            dividerLayoutParams.setMargins(dp(16), dp(8), dp(16), dp(8));
        } else {
            dividerLayoutParams.setMargins(dp(16), dp(0), dp(16), dp(0));
        }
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

        // The extra 32dp equals the line's two 16dp side insets and is passed with the padding to
        // measureChild.
        int width = getPaddingLeft() + getPaddingRight() + dp(32);

        measureChild(divider, widthMeasureSpec, width, heightMeasureSpec, vOffset);
        vOffset += getOuterHeight(divider);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, vOffset);
    }
}
