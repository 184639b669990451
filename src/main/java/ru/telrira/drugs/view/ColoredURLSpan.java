/*
 * Restyles URLSpan's drawing on each draw call, so a setHighlighted change shows at the next
 * redraw. CREATOR lets a Parcel rebuild the span as this class.
 */
package ru.telrira.drugs.view;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.URLSpan;

import app.util.ThemeResolver;

/**
 * Link span without underline, drawn in the theme's highlight color or in red when highlighted.
 */

public class ColoredURLSpan extends URLSpan {

    private boolean highlighted = false;

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super runs first, so the link colour and underline it sets are then overwritten.
        super.updateDrawState(ds);
        ds.setColor(highlighted ? Color.RED:ThemeResolver.getHighlightColor());
        ds.setUnderlineText(false);
    }

    public ColoredURLSpan(String url) {
        super(url);
    }

    /**
     * The highlighted flag is not read from the Parcel, so a rebuilt span starts unhighlighted.
     */
    private ColoredURLSpan(Parcel src) {
        super(src);
    }

    public static final Parcelable.Creator<ColoredURLSpan> CREATOR = new Parcelable.Creator<ColoredURLSpan>() {
        @Override
        public ColoredURLSpan createFromParcel(Parcel in) {
            return new ColoredURLSpan(in);
        }

        @Override
        public ColoredURLSpan[] newArray(int size) {
            return new ColoredURLSpan[size];
        }
    };
}
