/*
 * Shows a fixed notice, read from the drug_form_not_active_lite string, at 16sp medium weight in
 * its own colour and wrapped to WRAP_WIDTH. The notice starts hidden, and the text view is exposed
 * through getNotActiveTitleView, the only handle on its visibility in this class. Height follows
 * the notice's outer height, and nothing is drawn until a changed layout has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import ru.telrira.drugs.lite.R;

import static app.notify.Dimens.WRAP_WIDTH;
import static app.notify.Dimens.dp;

public class NotActiveTitleView extends MeasuredView {

    private LinkTextView title;

    private boolean laidOut = false;

    public NotActiveTitleView(Context context) {
        super(context);

        initViews();

        // Hidden right after setup, so the row shows nothing until the notice's visibility is
        // changed from outside.
        title.setVisibility(View.GONE);
    }

    private void initViews() {
        title = new LinkTextView(getContext());
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.drug_form_not_active_color));
        title.setTextSize(16);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        OffsetLayoutParams layoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dp(16), dp(8), dp(16), dp(0));
        title.setLayoutParams(layoutParams);
        // Only vertical padding of 8dp is set; the horizontal inset comes from the 16dp side
        // margins.
        title.setPadding(dp(0), dp(8), dp(0), dp(8));
        title.setWrappedText(getContext().getString(R.string.drug_form_not_active_lite), WRAP_WIDTH);
    }

    public LinkTextView getNotActiveTitleView() {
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
        // notice yet.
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
}
