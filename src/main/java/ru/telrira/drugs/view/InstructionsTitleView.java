/*
 * Shows one large heading in the theme highlight colour, 24sp and medium weight, across the row's
 * width. The text view starts with the instructions-for-use string. set replaces that text with
 * wrapped text, or hides the heading on null or empty input, and then requests layout. Height
 * follows the heading's outer height, and nothing is drawn until a changed layout has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;

import static app.notify.Dimens.WRAP_WIDTH;
import static app.notify.Dimens.dp;

public class InstructionsTitleView extends MeasuredView {

    private String text;

    private LinkTextView title;

    private boolean laidOut = false;

    public InstructionsTitleView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        title = new LinkTextView(getContext());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(ThemeResolver.getHighlightColor());
        title.setTextSize(24);
        OffsetLayoutParams layoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(16), dp(12), dp(12), dp(4));
        title.setLayoutParams(layoutParams);
        // This starting text stays until set is called. updateText does not run in the
        // constructor, so the heading is visible before the first set.
        title.setText(getContext().getString(R.string.instructions_for_use));
    }

    private void updateText() {
        // Null or empty text hides the heading with GONE instead of leaving an empty line.
        if (TextUtils.isEmpty(text)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setWrappedText(text, WRAP_WIDTH);
        }

        requestLayout();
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
        // Frames before the first changed layout are skipped, since onLayout has not placed the
        // heading yet.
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

        layoutWithMargins(title, 0, 0);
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

    /**
     * Stores the text and applies it at once through updateText, which also requests a new layout.
     */
    public void set(String text) {
        this.text = text;
        updateText();
    }
}
