/*
 * Shows one tappable row of section HTML text at the app's chosen text size. It has an optional
 * 48dp image at the left, an optional arrow icon on the right and an optional extra icon after the
 * text. setContent stores the flags and HTML, swaps in layout params that reserve room for the
 * arrow, and calls updateContent to rebuild the styled text, apply visibility and request layout.
 * Height comes from the text alone, and onDraw paints the image, the text and then the icons at
 * spots taken from the measured sizes. Link taps go to the LinkClickListener passed to the
 * constructor.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;

import static app.notify.Dimens.WRAP_WIDTH;
import static app.notify.Dimens.dp;

public class SectionContentView extends MeasuredView {

    private LinkTextView contentView;
    private ImageView imageView;

    private String contentHtml;

    private boolean showImage = false;

    private Drawable infoIcon;
    private Drawable additionalIcon;

    /**
     * Passes redraw requests from the text view on to invalidateChild for that child, so link
     * highlight changes repaint through this view.
     */
    private LinkTextView.InvalidateListener invalidateListener = new LinkTextView.InvalidateListener() {
        @Override
        public void onInvalidate() {
            invalidateChild(contentView);
        }
    };

    /**
     * Icon sizes in pixels, converted from dp once per instance. infoIconSize also feeds the
     * text's right margin when the arrow is shown.
     */
    private int additionalIconSize = dp(20);
    private int infoIconSize = dp(24);

    private boolean hasInfoIcon = false;
    private boolean compactLayout;

    private boolean compact = true;

    private boolean laidOut = false;

    private LinkClickListener listener;

    public SectionContentView(Context context, boolean compactLayout, LinkClickListener listener) {
        super(context);

        this.listener = listener;
        this.compactLayout = compactLayout;

        imageView = new ImageView(getContext());
        imageView.setPadding(dp(12), dp(12), dp(12), dp(12));
        OffsetLayoutParams imageLayoutParams = new OffsetLayoutParams(dp(48), dp(48));
        imageLayoutParams.setMargins(dp(16), dp(0), dp(0), dp(0));
        imageView.setLayoutParams(imageLayoutParams);

        initContentView(compactLayout);
        contentView.setTextColor(ThemeResolver.getHighlightColor());

        setBackgroundResource(Dimens.selectableItemBackgroundId);
        setClickable(true);
    }

    private void initContentView(boolean compactLayout) {
        contentView = new LinkTextView(getContext());
        contentView.setTextColor(ThemeResolver.getHighlightColor());
        // The text size is read from AppSettings once, when the view is built.
        contentView.setTextSize(AppSettings.getTextSize());
        OffsetLayoutParams contentLayoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // These margins are replaced as soon as setContent runs, which also switches the width to
        // MATCH_PARENT.
        contentLayoutParams.setMargins(dp(16), dp(compactLayout ? 24 : 10), dp(16), dp(compactLayout ? 24 : 10));
        contentView.setLayoutParams(contentLayoutParams);
        contentView.setInvalidateListener(invalidateListener);
        contentView.setListener(new LinkTextView.LinkClickListener() {
            @Override
            public void onLinkClick(String link) {
                // A null listener means link taps are ignored.
                if (listener != null) {
                    listener.onLinkClick(link);
                }
            }
        });
    }

    private void updateContent() {
        // Null or empty HTML hides the text; the image visibility and layout request below still
        // run.
        if (TextUtils.isEmpty(contentHtml)) {
            contentView.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.VISIBLE);

            // The Spanned from Html.fromHtml goes into a SpannableStringBuilder so extra spans can
            // be set on it.
            SpannableStringBuilder editable = new SpannableStringBuilder();
            editable.append(Html.fromHtml(contentHtml));
            URLSpan[] urlSpans = editable.getSpans(0, editable.length(), URLSpan.class);
            // A ColoredURLSpan with the same URL is laid over each URLSpan's exact range,
            // unhighlighted at first. The URLSpan itself is not removed.
            for (URLSpan urlSpan : urlSpans) {
                ColoredURLSpan coloredSpan = new ColoredURLSpan(urlSpan.getURL());
                coloredSpan.setHighlighted(false);
                int spanStart = editable.getSpanStart(urlSpan);
                int spanEnd = editable.getSpanEnd(urlSpan);
                editable.setSpan(coloredSpan, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            contentView.setWrappedText(editable, WRAP_WIDTH);
        }

        if (imageView != null) {
            imageView.setVisibility(showImage ? View.VISIBLE : View.GONE);
        }

        requestLayout();
    }

    public LinkTextView getContentView() {
        return contentView;
    }

    // Keeps requesting a layout until the first changed layout pass has run
    protected boolean isReadyToDraw() {
        if (!laidOut) requestLayout();
        return laidOut;
    }

    /**
     * Sets everything in one call. The arrow icon is loaded only when hasInfoIcon is true, and
     * onDraw reads it under the same flag.
     */
    public void setContent(boolean showImage, String contentHtml, boolean hasInfoIcon,
                           boolean compact) {
        this.showImage = showImage;
        this.contentHtml = contentHtml;
        this.hasInfoIcon = hasInfoIcon;
        this.compact = compact;
        OffsetLayoutParams contentLayoutParams = new OffsetLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (this.hasInfoIcon) {
            infoIcon = getContext().getResources().getDrawable(ThemeResolver.getArrowRightIconRes());
            // The right margin of 32dp plus the 24dp arrow, 56dp in all, keeps the text out of the
            // strip where the arrow is drawn 12dp from the right edge.
            contentLayoutParams.setMargins(dp(16), dp(compactLayout ? 20 : 10), dp(32) + infoIconSize,
                    dp(compactLayout ? 20 : 10));
        } else {
            contentLayoutParams.setMargins(dp(16), dp(compactLayout ? 20 : 10), dp(16),
                    dp(compactLayout ? 20 : 10));
        }
        contentView.setLayoutParams(contentLayoutParams);
        updateContent();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Frames before the first changed layout are skipped, since the children have no positions
        // yet.
        if (!isReadyToDraw())
            return;

        super.onDraw(canvas);
        drawChild(imageView, canvas);
        drawChild(contentView, canvas);

        if (hasInfoIcon) {
            // Centres the arrow vertically. A 100px-tall row with a 24px icon gives vMargin 38, so
            // the icon covers y 38 to 62.
            int vMargin = (getMeasuredHeight() - infoIconSize) / 2;
            int halfMargin = dp(12);
            infoIcon.setBounds(getMeasuredWidth() - halfMargin - infoIconSize, vMargin, getMeasuredWidth() - halfMargin, vMargin + infoIconSize);
            infoIcon.draw(canvas);
        }

        if (additionalIcon != null) {
            // Placed 24dp past the text's measured width and centred vertically. The field is read
            // on every draw.
            int vMargin = (getMeasuredHeight() - additionalIconSize) / 2;
            additionalIcon.setBounds(contentView.getMeasuredWidth() + dp(24), vMargin, contentView.getMeasuredWidth() + dp(24) + additionalIconSize,
                    vMargin + additionalIconSize);
            additionalIcon.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            laidOut = true;
        }

        // Both children are laid out from 0,0, so a visible image overlaps the text's top-left
        // area.
        int vOffset = 0;

        int hOffset = 0;
        layoutWithMargins(imageView, hOffset, vOffset);

        hOffset = 0;
        layoutWithMargins(contentView, hOffset, vOffset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int vOffset = 0;

        int width = 0;

        measureChild(contentView, widthMeasureSpec, width, heightMeasureSpec, vOffset);
        vOffset += getOuterHeight(contentView);

        // The image is measured at offset 0 and adds nothing to vOffset, so the row height equals
        // the text's outer height.
        measureChild(imageView, widthMeasureSpec, width, heightMeasureSpec, 0);

        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(widthSize, vOffset);
    }

    public void setAdditionalIcon(Drawable additionalIcon) {
        this.additionalIcon = additionalIcon;
        // Clearing the icon also clears showImage. The image view's visibility follows showImage
        // only when updateContent runs, and setContent resets showImage from its argument first.
        if (additionalIcon == null) {
            showImage = false;
        }
    }

    public interface LinkClickListener {
        void onLinkClick(String url);
    }
}
