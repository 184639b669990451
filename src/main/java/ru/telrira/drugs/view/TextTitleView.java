/*
 * Shows an optional line of text in the theme's error colour, at 16sp and medium weight, across
 * the row with 16dp side and top margins. set stores the string, and updateText either hides the
 * view on null or empty text or wraps and shows it, then requests layout. Height follows the
 * text's outer height, and nothing is drawn until a changed layout has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import app.util.ThemeResolver;

import static app.notify.Dimens.WRAP_WIDTH;
import static app.notify.Dimens.dp;

public class TextTitleView extends MeasuredView {

    private String text;

    private LinkTextView title;

    private boolean laidOut = false;

    public TextTitleView(Context context) {
        super(context);

        // Until set is called, the text view holds no text and updateText has not run, so its
        // visibility stays at its default.
        initViews();
    }

    private void initViews() {
        title = new LinkTextView(getContext());
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setTextColor(ThemeResolver.getErrorColor());
        title.setTextSize(16);
        OffsetLayoutParams layoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(16), dp(16), dp(16), dp(0));
        title.setLayoutParams(layoutParams);
        title.setPadding(dp(0), dp(0), dp(0), dp(0));
    }

    private void updateText() {
        // Both null and empty strings hide the title with GONE, so it takes no visible room.
        if (TextUtils.isEmpty(text)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            // Non-empty text is wrapped to WRAP_WIDTH before display.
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
        // title yet.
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
     * Stores the text and applies it at once; each call requests a new layout through updateText.
     */
    public void set(String text) {
        this.text = text;
        updateText();
    }
}
