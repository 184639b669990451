/*
 * Draws a round badge: a circle filling the view, coloured by a hash of the drug id into a
 * 14-colour palette, with the id's first character centred on it. setId sets the colour, the label
 * and the text bounds, then asks for a redraw. onDraw paints nothing until onLayout has reported a
 * change at least once.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import app.util.ThemeResolver;

public class DrugIconView extends View {

    static int[] palette = new int[]{
            0xffe57373,
            0xfff48fb1,
            0xffce93d8,
            0xff9575cd,
            0xff7986cb,
            0xff64b5f6,
            0xff81d4fa,
            0xff6078b0,
            0xff4db6ac,
            0xff81c784,
            0xffaed581,
            0xffffb74d,
            0xffff8a65,
            0xff90a4ae
    };

    private String drugId = "";

    private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Rect circleBounds = new Rect();

    private String label = "";
    private boolean laidOut = false;
    private TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    protected Rect textBounds = new Rect();

    public DrugIconView(Context context) {
        super(context);
        initPaints();
    }

    public DrugIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        circlePaint.setColor(0xffffb74d);
        textPaint.setColor(ThemeResolver.getPanelSecondaryColor());
        textPaint.setAntiAlias(true);
        // Converts 20 density-independent pixels to pixels, for example 40 px at density 2.
        textPaint.setTextSize(getResources().getDisplayMetrics().density * 20);
    }

    protected boolean ensureLaidOut() {
        // Until the first changed layout, each draw asks for a layout and returns false.
        if (!laidOut) {
            requestLayout();
        }
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut()) {
            return;
        }
        super.onDraw(canvas);
        // The radius is half the height, so in a view wider than it is tall the circle is centred
        // but does not reach the sides.
        canvas.drawCircle(circleBounds.left + circleBounds.width() / 2, circleBounds.top + circleBounds.height() / 2, circleBounds.height() / 2, circlePaint);
        canvas.drawText(label,(getMeasuredWidth()-textBounds.width())/2 - textBounds.left/2,(getMeasuredHeight()-textBounds.height() - textBounds.bottom)/2 + textBounds.height(),textPaint);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            laidOut = true;
        }
        circleBounds.set(0, 0, right - left, bottom - top);
    }

    public void setId(String id) {
        // A null or empty id only resets the colour to the default, which is the same value as
        // palette[11]. The previous label and drugId stay.
        if (TextUtils.isEmpty(id)) {
            circlePaint.setColor(0xffffb74d);
        } else {
            drugId = id;
            // The remainder is taken before abs, so the index is always 0 to 13. For example, a
            // hashCode of -17 gives -17 % 14 = -3, so index 3.
            circlePaint.setColor(palette[Math.abs(id.hashCode() % palette.length)]);
            // The label is only the first character, and textBounds measure it for centring in
            // onDraw.
            label = id.substring(0, 1);
            textPaint.getTextBounds(label,0,label.length(),textBounds);
        }
        invalidate();
    }
}
