/*
 * Draws one drug list row by hand on top of MeasuredView. setData fills the children and shows or
 * hides them, and onMeasure stacks the optional header above a body that is as tall as the circle
 * or the text block, whichever is taller. onLayout then places every child at a fixed offset below
 * that header, and onDraw paints the children one by one. The whole geometry lives in the margin
 * params set in the constructor: the 72dp text inset is the 16dp icon margin plus the 40dp circle
 * plus a 16dp gap. The laidOut flag keeps onDraw from painting until a layout pass with changed
 * bounds has run.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.notify.AppSettings;
import app.notify.Dimens;
import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;

/**
 * Drug row: an optional section label above, then a lettered circle, the title, a subtitle (the
 * price), the reference-drug mark and a bottom divider that the last row of a section hides.
 */
public class IconTitleView extends MeasuredView {
    private LinkTextView headerView;
    private DrugIconView iconView;
    private LinkTextView titleView;
    private LinkTextView subtitleView;
    private ImageView referenceView;
    private View dividerView;
    /**
     * Set by the first onLayout whose bounds changed and never reset; until then onDraw paints
     * nothing and keeps requesting layout.
     */
    private boolean laidOut = false;
    /**
     * Copied from setData; when true, onDraw skips the divider.
     */
    private boolean last;

    public IconTitleView(Context context) {
        super(context);

        headerView = new LinkTextView(getContext());
        headerView.setTextColor(ThemeResolver.getAccentColor());
        headerView.setTextSize(AppSettings.getTextSize());
        headerView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The header's outer height (its text plus 16dp above and 4dp below) becomes the y offset
        // of everything else in onLayout.
        ViewGroup.MarginLayoutParams headerParams = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(Dimens.dp(16), Dimens.dp(16), Dimens.dp(16), Dimens.dp(4));
        headerView.setLayoutParams(headerParams);

        iconView = new DrugIconView(getContext());
        // A 40dp circle with 12dp above and below gives the body a minimum height of 64dp in
        // onMeasure.
        ViewGroup.MarginLayoutParams iconParams = new OffsetLayoutParams(Dimens.dp(40), Dimens.dp(40));
        iconParams.setMargins(Dimens.dp(16), Dimens.dp(12), 0, Dimens.dp(12));
        iconView.setLayoutParams(iconParams);

        titleView = new LinkTextView(getContext());
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        titleView.setTextSize(AppSettings.getTextSize() + 2);
        ViewGroup.MarginLayoutParams titleParams = new OffsetLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // 72 = 16 + 40 + 16, so the title starts 16dp to the right of the circle.
        titleParams.setMargins(Dimens.dp(72), Dimens.dp(12), Dimens.dp(16), 0);
        titleView.setLayoutParams(titleParams);

        subtitleView = new LinkTextView(getContext());
        subtitleView.setTextColor(ThemeResolver.getTitleColor());
        subtitleView.setTextSize(AppSettings.getTextSize() - 2);
        ViewGroup.MarginLayoutParams subtitleParams = new OffsetLayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(Dimens.dp(72), Dimens.dp(2), Dimens.dp(16), 0);
        subtitleView.setLayoutParams(subtitleParams);

        referenceView = new ImageView(getContext());
        referenceView.setImageResource(R.drawable.vector_is_reference_24px);
        ViewGroup.MarginLayoutParams referenceParams = new OffsetLayoutParams(Dimens.dp(24), Dimens.dp(24));
        // onLayout puts this at the row width minus its outer width (24 + 16dp), so its right edge
        // sits 16dp inside the row.
        referenceParams.setMargins(0, Dimens.dp(20), Dimens.dp(16), 0);
        referenceView.setLayoutParams(referenceParams);

        dividerView = new View(getContext());
        dividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
        ViewGroup.MarginLayoutParams dividerParams = new OffsetLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Dimens.dp(1));
        // The divider starts at the same 72dp inset as the text.
        dividerParams.setMargins(Dimens.dp(72), 0, 0, 0);
        dividerView.setLayoutParams(dividerParams);

        setBackgroundResource(Dimens.itemBackground);
        setClickable(true);
    }

    /**
     * header: the section label, null for none; name gives the circle's letter and colour;
     * subtitle: the price, empty for none; last hides the divider.
     */
    public void setData(String header, String title, String name, String subtitle, boolean isReference, boolean last) {
        this.last = last;
        // Room for the text: 72dp on the left, 16dp on the right, and 40dp more when the reference
        // mark is shown. For example, on a 1080px screen with dp(1) = 3 this is 1080 - 264 =
        // 816px, or 1080 - 384 = 696px with the mark.
        int textWidth = Dimens.screenWidth - Dimens.dp(72 + 16 + (isReference ? 40 : 0));
        // A null or empty header is GONE, so getOuterHeight returns 0 for it and the body moves up
        // to y = 0.
        headerView.setVisibility(TextUtils.isEmpty(header) ? GONE : VISIBLE);
        if (!TextUtils.isEmpty(header)) {
            headerView.setWrappedText(header, Dimens.screenWidth);
        }
        iconView.setId(name);
        // A null title is shown as an empty string; longer titles are cut with an ellipsis at
        // textWidth.
        titleView.setEllipsizedText(title == null ? "" : title, textWidth, TextUtils.TruncateAt.END);
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? GONE : VISIBLE);
        if (!TextUtils.isEmpty(subtitle)) {
            subtitleView.setEllipsizedText(subtitle, textWidth, TextUtils.TruncateAt.END);
        }
        referenceView.setVisibility(isReference ? VISIBLE : GONE);
        // Visibilities and text change the row height, so a new measure pass is needed as well as
        // a repaint.
        requestLayout();
        invalidate();
    }

    /**
     * Reports whether a layout with changed bounds has happened, asking for one if not, so that
     * children are never drawn before they have positions.
     */
    protected boolean ensureLaidOut() {
        if (!laidOut)
            requestLayout();
        return laidOut;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!ensureLaidOut()) return;
        super.onDraw(canvas);
        drawChild(headerView, canvas);
        drawChild(iconView, canvas);
        drawChild(titleView, canvas);
        drawChild(subtitleView, canvas);
        drawChild(referenceView, canvas);
        if (!last)
            drawChild(dividerView, canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) laidOut = true;
        // For example, a 20dp header line gives top = 16 + 20 + 4 = 40dp; with no header, top is
        // 0.
        int top = getOuterHeight(headerView);
        layoutWithMargins(headerView, 0, 0);
        layoutWithMargins(iconView, 0, top);
        layoutWithMargins(titleView, 0, top);
        // The title's outer height is its 12dp top margin plus its text. The subtitle then adds
        // its own 2dp margin.
        layoutWithMargins(subtitleView, 0, top + getOuterHeight(titleView));
        // r - l is the row width, so the mark is aligned to the right edge.
        layoutWithMargins(referenceView, r - l - getOuterWidth(referenceView), top);
        // The divider has no vertical margins, so it occupies the last 1dp of the measured height.
        layoutWithMargins(dividerView, 0, getMeasuredHeight() - getOuterHeight(dividerView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the padding is passed as used width. The text children are WRAP_CONTENT and were
        // already ellipsized to textWidth in setData.
        int spaceWidth = getPaddingLeft() + getPaddingRight();
        measureChild(headerView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);
        measureChild(iconView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);
        measureChild(titleView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);
        measureChild(subtitleView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);
        measureChild(referenceView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);
        measureChild(dividerView, widthMeasureSpec, spaceWidth, heightMeasureSpec, 0);

        // The row is at least as tall as the circle; a two-line text block makes it taller.
        int textHeight = getOuterHeight(titleView) + getOuterHeight(subtitleView) + Dimens.dp(12);
        // Worked case: with a 24dp title and an 18dp subtitle, textHeight = (12+24) + (2+18) + 12
        // = 68dp, which beats the icon's 64dp. Without a subtitle it is 36 + 0 + 12 = 48dp, so the
        // row stays at 64dp, plus the header's outer height.
        int height = getOuterHeight(headerView) + Math.max(getOuterHeight(iconView), textHeight);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }
}
