/*
 * Builds a title row holding one bold, clickable, instructions-for-use text, wrapped to WRAP_WIDTH
 * and padded 8dp on every side. onMeasure takes the spec width and the title's outer height plus
 * extraTopMargin as the row size. onLayout then places the title shifted down by that margin and
 * right by all the leftover width. Nothing is drawn until a changed layout has run, after which
 * the title is painted through drawChild. The text view itself is reachable through getTitleView.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.telrira.drugs.lite.R;

import static app.notify.Dimens.WRAP_WIDTH;
import static app.notify.Dimens.dp;

public class ClickableTitleView extends MeasuredView {

    private LinkTextView title;

    private boolean laidOut = false;
    /**
     * Vertical space in pixels above the title. It counts both in the measured height and in the
     * layout offset, so change it through setExtraTopMargin, which requests a new layout.
     */
    int extraTopMargin = 0;

    public ClickableTitleView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        title = new LinkTextView(getContext());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.subscribe_color));
        title.setTextSize(14);
        title.makeBold();
        OffsetLayoutParams layoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(16), dp(8), dp(16), dp(0));
        title.setLayoutParams(layoutParams);
        title.setPadding(dp(8), dp(8), dp(8), dp(8));
        title.setWrappedText(getContext().getString(R.string.instructions_for_use), WRAP_WIDTH);
        title.setClickable(true);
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
        // Frames before the first changed layout are skipped, since onLayout has not yet placed
        // the title.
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
        // All the leftover width becomes the left offset, so the title's outer box ends at the
        // right edge. For example, a 400px row with a 150px outer title gives an offset of 250.
        int leftMargin = extraSpace;

        layoutWithMargins(title, leftMargin, extraTopMargin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int vOffset = extraTopMargin;

        int width = getPaddingLeft() + getPaddingRight();

        measureChild(title, widthMeasureSpec, width, heightMeasureSpec, vOffset);
        // Example: with extraTopMargin at 20 and a title whose outer height is 50, vOffset ends at
        // 70, which becomes the row's measured height.
        vOffset += getOuterHeight(title);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, vOffset);
    }

    public void setExtraTopMargin(int extraTopMargin) {
        this.extraTopMargin = extraTopMargin;
        // The new height and offset apply from the layout pass requested here.
        requestLayout();
        invalidate();
    }
}
