/*
 * Draws one expandable list item as a custom view: an accent-coloured title, an HTML detail block
 * with tappable links, an icon at the right edge and a full-width 48dp touch strip across the top.
 * setData stores the state and calls refresh, which sets the title margins from the expanded flag,
 * wraps both texts, sets visibility and requests a redraw. setContentVisible toggles the detail
 * block, picks the icon image and requests layout. onMeasure stacks the title and detail heights,
 * onLayout puts the detail under the title, and onDraw waits until a layout pass has reported a
 * change.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class ExpandableItemView extends MeasuredView {
    private LinkTextView titleView;
    private LinkTextView detailView;
    /**
     * expanded controls the icon, the touch strip and the title's right margin; clickable picks
     * the add/remove icons over the arrows and turns on clicks in setData.
     */
    private boolean expanded = false, clickable = false;
    /**
     * text is the title and html is the detail markup; when either is empty, refresh hides its
     * block.
     */
    private String text, html;
    private ImageView iconView;
    private RedrawNotifyingView clickableView;
    /**
     * Limits the redraw to the detail region when the detail text invalidates itself.
     */
    private LinkTextView.InvalidateListener invalidateListener = new LinkTextView.InvalidateListener() {
        @Override
        public void onInvalidate() {
            invalidateChild(detailView);
        }
    };
    private boolean compact = true;
    private boolean bulleted = false;
    /**
     * Set by the first onLayout call with changed true and never cleared; until then onDraw draws
     * nothing.
     */
    private boolean laidOut = false;
    /**
     * May be null, in which case link taps are ignored.
     */
    private DetailLinkListener listener;

    public ExpandableItemView(Context context, DetailLinkListener listener) {
        super(context);
        this.listener = listener;

        // The strip is drawn onto this view's canvas, so its invalidation redraws the whole item.
        clickableView = new RedrawNotifyingView(getContext(), new RedrawNotifyingView.InvalidateListener() {
            @Override
            public void onInvalidated() {
                invalidate();
            }
        });
        clickableView.setLayoutParams(new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(48)));

        iconView = new ImageView(getContext());
        // With 12dp of padding on all sides, the image gets 24dp of the 48dp box.
        iconView.setPadding(Dimens.dp(12), Dimens.dp(12), Dimens.dp(12), Dimens.dp(12));

        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(Dimens.dp(48), Dimens.dp(48));
        params.setMargins(Dimens.dp(0), Dimens.dp(0), Dimens.dp(0), Dimens.dp(0));
        // This icon gets no colour filter, so its images keep their own colours.
        iconView.setLayoutParams(params);

        createTitleView();
        createDetailView();
        detailView.setTextColor(ThemeResolver.getHighlightColor());
    }

    private void createDetailView() {
        detailView = new LinkTextView(getContext());
        detailView.setTextColor(ThemeResolver.getHighlightColor());
        // Detail and title both use the user's text size setting without any offset.
        detailView.setTextSize(AppSettings.getTextSize());

        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The top margin is zero because onLayout places the detail right at the title's occupied
        // height.
        params.setMargins(Dimens.dp(16), Dimens.dp(0), Dimens.dp(16), Dimens.dp(8));
        detailView.setLayoutParams(params);

        detailView.setInvalidateListener(invalidateListener);
        detailView.setListener(new LinkTextView.LinkClickListener() {
            @Override
            public void onLinkClick(String url) {
                if (listener != null) listener.onLinkClick(url);
            }
        });
    }

    private void createTitleView() {
        titleView = new LinkTextView(getContext());
        // The title uses the accent colour while the detail uses the highlight colour, which sets
        // the two apart.
        titleView.setTextColor(ThemeResolver.getAccentColor());

        titleView.setTextSize(AppSettings.getTextSize());

        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Only a starting value; refresh always replaces it before the title is wrapped.
        params.setMargins(Dimens.dp(16), Dimens.dp(12), Dimens.dp(80), Dimens.dp(16));
        titleView.setLayoutParams(params);

        // Default text until setData provides a title.
        titleView.setText(getContext().getString(R.string.instructions_for_use));
    }

    private void refresh() {
        // These params replace the ones from createTitleView before the title is wrapped to them:
        // the 80dp right margin clears the icon when expanded, 12dp is used without the icon.
        ViewGroup.MarginLayoutParams params = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Dimens.dp(16), Dimens.dp(12), Dimens.dp(expanded ? 80 : 12), Dimens.dp(16));
        titleView.setLayoutParams(params);
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            // The title is wrapped to the full screen width even when the right margin is 80dp.
            titleView.setWrappedText(text, Dimens.screenWidth);
        }
        if (!TextUtils.isEmpty(html)) {
            detailView.setVisibility(View.VISIBLE);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            // When bulleted is set, a bullet entity plus three spaces goes ahead of the markup, so
            // the bullet is parsed into the same text and wraps along with it.
            spannableStringBuilder.append(Html.fromHtml((bulleted ? "<span>&#8226;</span>   " : "") + html));

            // Read once before the loop, so the colored spans added inside it are not picked up
            // again.
            URLSpan[] originalUrlSpans = spannableStringBuilder.getSpans(0, spannableStringBuilder.length(), URLSpan.class);

            // Overlay each plain link with a colored span
            for (URLSpan urlSpan : originalUrlSpans
                    ) {
                ColoredURLSpan coloredURLSpan = new ColoredURLSpan(urlSpan.getURL());
                coloredURLSpan.setHighlighted(false);
                // Same range and URL as the parsed link, which is left in place. Because of
                // EXCLUSIVE_EXCLUSIVE, text typed at either edge does not extend the span.
                spannableStringBuilder.setSpan(coloredURLSpan, spannableStringBuilder.getSpanStart(urlSpan), spannableStringBuilder.getSpanEnd(urlSpan), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            detailView.setWrappedText(spannableStringBuilder, Dimens.screenWidth);
        } else {
            detailView.setVisibility(View.GONE);
        }
        // The icon and touch strip are visible only in expanded mode.
        if (iconView != null)
            iconView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        if (clickableView != null)
            clickableView.setVisibility(expanded ? View.VISIBLE : View.GONE);
        invalidate();
    }

    public View getClickableView() {
        return clickableView;
    }

    /**
     * Asks for layout until a changed layout has happened, and reports whether one has.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut)
            requestLayout();
        return laidOut;
    }

    /**
     * Setting clickable to false does not undo an earlier true, because the branch below only
     * switches things on.
     */
    public void setData(boolean expanded, String title, String desc, boolean clickable, boolean compact, boolean bulleted) {
        this.clickable = clickable;
        this.expanded = expanded;
        this.text = title;
        this.html = desc;
        this.compact = compact;
        this.bulleted = bulleted;

        if (clickable) {
            setClickable(true);
            setBackgroundResource(Dimens.itemBackground);
        }
        refresh();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut()) return;
        super.onDraw(canvas);
        // Painted back to front, with the touch strip under the icon and both texts.
        drawChild(clickableView, canvas);
        drawChild(iconView, canvas);
        drawChild(titleView, canvas);
        drawChild(detailView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) laidOut = true;
        // r - l minus the icon's outer width right-aligns it: for a 720px view and a 144px icon, x
        // is 576.
        layoutWithMargins(iconView, r - l - getOuterWidth(iconView), 0);
        layoutWithMargins(titleView, 0, 0);
        layoutWithMargins(detailView, 0, getOccupiedHeight(titleView));
        layoutWithMargins(clickableView, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int spaceWidth = getPaddingLeft() + getPaddingRight();
        int spaceHeight = 0;

        // The title sets aside the horizontal padding; the detail and the icon set aside nothing.
        measureChild(titleView, widthMeasureSpec, spaceWidth, heightMeasureSpec, spaceHeight);
        spaceHeight += getOuterHeight(titleView);
        measureChild(detailView, widthMeasureSpec, 0, heightMeasureSpec, 0);
        spaceHeight += getOuterHeight(detailView);
        measureChild(iconView, widthMeasureSpec, 0, heightMeasureSpec, 0);

        // Height is the title plus the detail; the icon is left out because it shares the top row
        // with the title.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), spaceHeight);
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The detail is shown only if visible is true and markup exists. The icon shows remove/add for
     * clickable items and up/down arrows otherwise, and requestLayout re-measures the changed
     * height.
     */
    public void setContentVisible(boolean visible) {
        detailView.setVisibility(visible && !TextUtils.isEmpty(html) ? View.VISIBLE : View.GONE);
        if (clickable) {
            iconView.setImageResource(visible ? ThemeResolver.getRemoveIconRes() : ThemeResolver.getAddIconRes());
        } else {
            iconView.setImageResource(visible ? ThemeResolver.getArrowUpIconRes() : ThemeResolver.getArrowDownIconRes());
        }
        requestLayout();
    }

    public void setContentClickable(boolean clickable) {
    }

    /**
     * Called with the URL of a tapped link in the detail text.
     */
    public interface DetailLinkListener {
        void onLinkClick(String url);
    }
}
