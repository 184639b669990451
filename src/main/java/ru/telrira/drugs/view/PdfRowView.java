/*
 * Draws a clickable file row on top of MeasuredView. setData binds the HTML text, chooses between
 * the arrow and the progress circle, and records whether the row is last. onMeasure and onLayout
 * size the text and put a shared 48dp slot at the right edge. onDraw paints the children and then
 * draws the divider straight onto the canvas with a Paint rather than through a child view.
 * Redraws requested by the text and the progress circle go through invalidateChild, which repaints
 * the whole row.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.notify.AppSettings;
import app.notify.Dimens;
import app.util.ThemeResolver;

/**
 * Clickable row of a file or PDF: HTML text on the left and, on the right, an arrow (down while
 * the file is not on the device, right once it is) or a progress circle while it downloads. A
 * divider is drawn under every row but the last one.
 */
public class PdfRowView extends MeasuredView {

    private LinkTextView textView;
    private ImageView iconView;
    private CircularProgressView progressView;
    private Paint dividerPaint;
    private boolean isLast = false;

    /**
     * The text is drawn through this row, so its own redraw requests have to repaint the row.
     */
    private LinkTextView.InvalidateListener invalidateListener = new LinkTextView.InvalidateListener() {
        @Override
        public void onInvalidate() {
            invalidateChild(textView);
        }
    };

    public PdfRowView(Context context) {
        super(context);

        textView = new LinkTextView(getContext());
        textView.setTextColor(ThemeResolver.getHighlightColor());
        textView.setTextSize(AppSettings.getTextSize());
        textView.setIgnoreTouchEvents(true);
        textView.setInvalidateListener(invalidateListener);
        OffsetLayoutParams textParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The 64dp right margin keeps the text clear of the 48dp slot and its 8dp margin, leaving
        // an 8dp gap.
        textParams.setMargins(Dimens.dp(16), Dimens.dp(12), Dimens.dp(64), Dimens.dp(12));
        textView.setLayoutParams(textParams);

        iconView = new ImageView(getContext());
        // 12dp padding inside the 48dp box leaves a 24dp arrow.
        iconView.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        iconView.setColorFilter(ThemeResolver.getHighlightColor());
        OffsetLayoutParams iconParams = new OffsetLayoutParams(Dimens.dp(48), Dimens.dp(48));
        iconParams.setMargins(0, 0, Dimens.dp(8), 0);
        iconView.setLayoutParams(iconParams);

        progressView = new CircularProgressView(getContext());
        progressView.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));
        progressView.setProgressColor(ThemeResolver.getAccentColor());
        progressView.setDrawCircle(true);
        OffsetLayoutParams progressParams = new OffsetLayoutParams(Dimens.dp(48), Dimens.dp(48));
        progressParams.setMargins(0, 0, Dimens.dp(8), 0);
        progressView.setLayoutParams(progressParams);
        // The circle is drawn through this row, so its redraws have to repaint the row.
        progressView.setListener(new RedrawListener() {
            @Override
            public void invalidate() {
                invalidateChild(progressView);
            }
        });
        // Hidden until setData reports a download in progress.
        progressView.setVisibility(View.GONE);

        dividerPaint = new Paint();
        dividerPaint.setColor(ThemeResolver.getDividerLineColor());
        // The stroke is half a dp and never under 1px: dp(1) = 3 gives 1px, dp(1) = 4 gives 2px,
        // and dp(1) = 1 gives 0, raised to 1.
        dividerPaint.setStrokeWidth(Math.max(1, Dimens.dp(1) / 2));

        setClickable(true);
        setBackgroundResource(Dimens.selectableItemBackgroundId);
    }

    /**
     * progress is in percent (0-100); it is shown only while downloading.
     */
    public void setData(String html, boolean downloaded, boolean downloading, int progress, boolean isLast) {
        this.isLast = isLast;
        textView.setWrappedText(Html.fromHtml(html), Dimens.screenWidth);
        iconView.setImageResource(downloaded ? ThemeResolver.getArrowRightIconRes() : ThemeResolver.getArrowDownIconRes());
        // The arrow and the circle are never both visible; they share one slot.
        iconView.setVisibility(downloading ? View.GONE : View.VISIBLE);
        progressView.setVisibility(downloading ? View.VISIBLE : View.GONE);
        // Percent is turned into degrees, with the multiplication done before the division: 25
        // gives 90, and 33 gives 11880 / 100 = 118.
        progressView.setProgress(progress * 360 / 100);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        measureChild(textView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(iconView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChild(progressView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        // For example, one 20dp text line gives 12 + 20 + 12 = 44dp, so the 48dp minimum applies;
        // two 40dp lines give 64dp.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Math.max(getOuterHeight(textView), Dimens.dp(48)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutWithMargins(textView, 0, 0);
        // The icon and the progress circle share one slot, centred vertically at the right edge.
        int top = (b - t - Dimens.dp(48)) / 2;
        // Both children get the same x, which is the width minus (48 + 8)dp. The GONE one has an
        // outer width of 0 and is placed at the right edge, but it is neither drawn nor
        // hit-tested.
        layoutWithMargins(iconView, r - l - getOuterWidth(iconView), top);
        layoutWithMargins(progressView, r - l - getOuterWidth(progressView), top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawChild(textView, canvas);
        drawChild(iconView, canvas);
        drawChild(progressView, canvas);
        if (!isLast) {
            // The line runs along the last pixel row, from the 16dp inset to the right edge.
            canvas.drawLine(Dimens.dp(16), getHeight() - 1, getWidth(), getHeight() - 1, dividerPaint);
        }
    }
}
