/*
 * Draws one piece of text through a prebuilt android.text.Layout and reports taps on
 * ColoredURLSpan links inside it. Each text setter builds a StaticLayout from the shared TextPaint
 * and requests a layout pass. onMeasure then sizes the view to that layout plus padding, and
 * onDraw paints it shifted by the padding. Changes to size or typeface reach line breaking and the
 * measured size only when a setter rebuilds the layout. Touch handling maps the pointer into
 * layout coordinates to find a character offset, highlights the span under it and calls the link
 * listener on release.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import app.notify.Dimens;
import app.util.ThemeResolver;

import java.lang.ref.WeakReference;

public class LinkTextView extends View {

    /**
     * Every layout this view builds measures and draws with this one paint object. Outside changes
     * to it reach line breaking only on the next setter call.
     */
    public TextPaint textPaint;

    /**
     * Held weakly so this view does not keep a registered listener alive. invalidate() notifies it
     * only while it is still reachable.
     */
    private WeakReference<InvalidateListener> invalidateListener;
    private LinkClickListener linkListener;

    /**
     * Null until a text setter runs; while null the view measures 0x0, draws nothing and skips
     * link handling.
     */
    private Layout layout;
    /**
     * Used for every new layout. Only setWrappedTextCentered and measureEllipsizedWidth change it,
     * and only to centered, so once set it stays for later layouts.
     */
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_NORMAL;
    /**
     * When true, onTouchEvent skips link handling and passes events straight to the default View
     * handling.
     */
    private boolean ignoreTouchEvents = false;

    public interface InvalidateListener {
        void onInvalidate ();
    }

    public interface LinkClickListener {
        void onLinkClick (String url);
    }

    /**
     * Pixel size for 16sp, updated only by setTextSize. The layout builders never read it; they
     * use textPaint's own size.
     */
    public float textSize = Dimens.spToPx(getResources(), 16);

    public LinkTextView(Context context) {
        super(context);
        initPaint();
    }

    /**
     * Turns an outer width into room for text by subtracting horizontal padding and, when the
     * params carry margins, the left and right margins. Example: 300 with 16 padding and 8 margin
     * on each side gives 300 - 32 - 16 = 252. The result can be negative, so callers clamp it to
     * 0.
     */
    private int availableWidth (int width) {
        width -= getPaddingLeft();
        width -= getPaddingRight();

        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            width -= params.leftMargin;
            width -= params.rightMargin;
        }
        return width;
    }

    /**
     * Sets up an anti-aliased paint at 16sp, with the accent color as link color and the theme
     * highlight color for text.
     */
    private void initPaint(){

        textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.linkColor = Dimens.getAccentColor();
        textPaint.setTextSize(Dimens.spToPx(getResources(), 16));
        textPaint.setColor(ThemeResolver.getHighlightColor());

    }

    /**
     * Lays text out without wrapping: the width is the widest paragraph's desired width rounded
     * up, so lines end only at explicit line breaks. Null is treated as empty text.
     */
    private Layout createLayout(final CharSequence sequence){
        final CharSequence text = sequence != null ? sequence : "";
        return new StaticLayout(text, textPaint,
                (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                alignment, 1.0f, 0.0f, false);
    }

    /**
     * Uses the smaller of the available width and the text's natural width, so short text gets a
     * tight layout and long text wraps. Example: a natural width of 120.3px rounds up to 121 with
     * 200 available; with 80 available the layout is 80 wide and wraps.
     */
    private Layout createWrappedLayout(final CharSequence sequence, int width) {

        final CharSequence text = sequence != null ? sequence : "";
        int layoutWidth = Math.min(width, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)));
        // centered text takes the whole available width
        if (alignment == Layout.Alignment.ALIGN_CENTER && layoutWidth < width) {
            layoutWidth = width;
        }
        // The width was already clamped by the caller, so it is never negative here.
        return new StaticLayout(text, 0, text.length(), textPaint, layoutWidth,
                alignment, 1.0f, 0.0f, false);
    }

    /**
     * Text whose natural width exceeds widthInPx is shortened by TextUtils.ellipsize at the given
     * end; text that already fits is left whole. The layout then takes the rounded-up width of the
     * resulting text, so it can be narrower than widthInPx.
     */
    private Layout createEllipsizedLayout(final CharSequence sequence, final int widthInPx, final TextUtils.TruncateAt where){

        CharSequence text = sequence != null ? sequence : "";
        float textWidth = Layout.getDesiredWidth(text, textPaint);
        if (textWidth > widthInPx){
            // Keeps the ellipsize width at zero or above even if a caller passes a negative value.
            text = TextUtils.ellipsize(text, textPaint, (widthInPx > 0 ? widthInPx : 0), where);
        }
        return new StaticLayout(text, textPaint, (int) Math.ceil(Layout.getDesiredWidth(text, textPaint)),
                alignment, 1.0f, 0.0f, false);
    }

    /**
     * Changes the shared paint only; the new weight reaches line breaking when a setter rebuilds
     * the layout.
     */
    public void makeBold(){

        if (textPaint!=null) {
            textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }

    }

    /**
     * width is the outer width, including this view's padding and margins; availableWidth strips
     * them before wrapping.
     */
    public void setWrappedText(CharSequence text, int width){
        width = availableWidth(width);
        layout = createWrappedLayout(text, width < 0 ? 0 : width);
        requestLayout();
    }

    /**
     * Width of the last line, truncated to int. Returns 0 when there is no layout or when the
     * layout lookup throws.
     */
    public int getLastLineWidth () {
        try {
            return layout != null ? (int) layout.getLineWidth(layout.getLineCount() - 1) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    public Layout getLayout() {
        return layout;
    }

    /**
     * Returns 0 when there is no layout or when the lookup throws.
     */
    public int getLineCount () {
        try {
            return layout != null ? layout.getLineCount() : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Keeps the text to the width, shortened at the chosen end rather than wrapped.
     */
    public void setEllipsizedText(CharSequence text, int width, TextUtils.TruncateAt where){
        width = availableWidth(width);
        layout = createEllipsizedLayout(text, width < 0 ? 0 : width, where);
        requestLayout();
    }

    /**
     * Passing false keeps whatever alignment is already set, so it does not undo an earlier
     * centering.
     */
    public void setWrappedTextCentered(CharSequence text, int width, boolean centered){
        width = availableWidth(width);
        if (centered) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }
        layout = createWrappedLayout(text, width < 0 ? 0 : width);
        requestLayout();
    }

    /**
     * Notifies the listener after the normal invalidation each time this view invalidates,
     * including on link highlight changes during touches.
     */
    @Override
    public void invalidate () {
        super.invalidate();
        if (invalidateListener != null && invalidateListener.get() != null) {
            invalidateListener.get().onInvalidate();
        }
    }

    /**
     * Builds and stores an end-ellipsized layout as a side effect, so the next draw shows this
     * text. Returns the layout's width, which excludes padding.
     */
    public int measureEllipsizedWidth (CharSequence text, int width, boolean centered) {
        width = availableWidth(width);

        if (centered) {
            alignment = Layout.Alignment.ALIGN_CENTER;
        }

        layout = createEllipsizedLayout(text, width < 0 ? 0 : width, TextUtils.TruncateAt.END);
        requestLayout();
        return layout.getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // save and restore undo the padding translation, so the canvas leaves in the state it came
        // in.
        canvas.save();

        if (layout != null){
            canvas.translate(getPaddingLeft(), getPaddingTop());
            layout.draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Ignores the measure specs. The size is the layout's width and height plus padding, or 0x0
     * with no layout. Example: a 100x40 layout with padding 8 on every side gives 116x56.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int resolvedHeight = 0;
        int resolvedWidth = 0;

        if (layout != null){
            resolvedWidth = layout.getWidth() + getPaddingLeft() + getPaddingRight();
            resolvedHeight = layout.getHeight() + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

    /**
     * Handles links only for DOWN, UP and CANCEL, and only when the layout text is a
     * SpannableStringBuilder, since spans and their bounds are read from it. Any exception during
     * the lookup is swallowed, and the event goes on to the DOWN check below.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (layout != null && ! ignoreTouchEvents) {

            if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_CANCEL) && layout.getText() instanceof SpannableStringBuilder){
                try {
                    // Moves the touch point into the layout's coordinates by removing padding and
                    // the view's translation.
                    int x =  (int) (event.getX() - getPaddingLeft() - ViewCompat.getTranslationX(this));
                    int y =  (int) (event.getY() - getPaddingTop() - ViewCompat.getTranslationY(this));

                    // Turns the adjusted y into a line and the adjusted x into a character offset
                    // on that line.
                    int currentLine = layout.getLineForVertical(y);
                    int offset = layout.getOffsetForHorizontal(currentLine, x);
                    SpannableStringBuilder builder = (SpannableStringBuilder) layout.getText();
                    ColoredURLSpan[] spans = builder.getSpans(0, builder.length(), ColoredURLSpan.class);
                    for (ColoredURLSpan span : spans) {
                        // CANCEL clears the highlight on every span, not only the one under the
                        // finger.
                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                            span.setHighlighted(false);
                            invalidate();
                        } else {
                            // The end check is inclusive, so the offset just past a link's last
                            // character still counts as on it. Example: a span over 5..12 matches
                            // offsets 5 through 12.
                            if (offset >= builder.getSpanStart(span) && offset <= builder.getSpanEnd(span)) {

                                // highlighted while pressed, cleared on release
                                span.setHighlighted(event.getAction() == MotionEvent.ACTION_DOWN);
                                invalidate();

                                // The click fires only on release over the link.
                                if (event.getAction() == MotionEvent.ACTION_UP) {
                                    if (linkListener != null) {
                                        linkListener.onLinkClick(span.getURL());
                                    }

                                }

                                // Returns at the first matching span, so spans after it in the
                                // array are not cleared on this event.
                                return true;
                            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                                // Released off this link: a highlight left from the press is cleared.
                                span.setHighlighted(false);
                                invalidate();
                            }
                        }

                    }
                } catch (Exception e) {

                }

            }
            // DOWN is consumed even when no link was hit, so this view receives the rest of the
            // gesture.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Setting this to true stops link highlighting and clicks but leaves the drawn text unchanged.
     */
    public void setIgnoreTouchEvents (boolean ignore) {
        this.ignoreTouchEvents = ignore;
    }

    public void setInvalidateListener (InvalidateListener listener) {
        this.invalidateListener = new WeakReference<>(listener);
    }

    /**
     * Called with the span's URL on release over a link; with no listener the release only clears
     * the highlight.
     */
    public void setListener(LinkClickListener listener) {
        this.linkListener = listener;
    }

    /**
     * Changes the shared paint, so the current layout shows it at its next redraw.
     */
    public void setStrikeThru(boolean strikeThru){
        if(textPaint != null){
            textPaint.setStrikeThruText(strikeThru);
        }
    }

    /**
     * Unwrapped layout; setWrappedText or setEllipsizedText fit the text to a width instead.
     */
    public void setText(CharSequence text){
        layout = createLayout(text);
        requestLayout();
    }

    /**
     * The layout reads the paint's color when it draws, so invalidating is enough and no rebuild
     * is needed.
     */
    public void setTextColor(int color){
        textPaint.setColor(color);
        invalidate();
    }

    /**
     * Takes a size in sp and converts it to pixels. The current layout keeps its old line breaks
     * until a text setter rebuilds it.
     */
    public void setTextSize(int textSize) {
        this.textSize = Dimens.spToPx(getResources(), textSize);
        textPaint.setTextSize(this.textSize);
    }

    /**
     * Like the other paint setters, this reaches the measured size only on the next layout
     * rebuild.
     */
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }
}
