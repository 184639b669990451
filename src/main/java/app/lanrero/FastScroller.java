/*
 * Draws a fast-scroll track, thumb and letter preview in a RecyclerView's overlay and lets the
 * user drag the thumb to jump through the list. The instance registers itself as the list's
 * layout-change, scroll and item-touch listener, so all three callbacks feed the shared state in
 * visible, dragging and hidePending. Layout changes recompute trackBounds, and scrolls or adapter
 * changes reposition the thumb from the list's scroll fraction. A touch that hits the thumb starts
 * a drag that maps the finger's y to an adapter position. When scrolling or dragging ends, a
 * delayed runnable on the handler slides the track and thumb offscreen.
 */
package app.lanrero;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroupOverlay;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.notify.Dimens;
import ru.telrira.drugs.lite.R;
import app.util.ThemeResolver;

public class FastScroller extends RecyclerView.OnScrollListener implements
        View.OnLayoutChangeListener,
        RecyclerView.OnItemTouchListener {
    private final Context context;

    private final RecyclerView recyclerView;

    private final ViewGroupOverlay overlay;

    private final ImageView trackView;

    private final ImageView thumbView;

    private final TextView previewView;

    /**
     * Area the track spans, in the list's own coordinates. Set in onLayoutChange and read by every
     * layout and touch-mapping step, so it stays empty until the first layout pass.
     */
    private final Rect trackBounds = new Rect();

    /**
     * True when alignment was 0. Decides which edge the track sits on and which way it slides when
     * hidden.
     */
    private final boolean rightAligned;

    private final int trackWidth;

    private final int thumbHeight;

    private final int previewHeight;

    private final int previewMinWidth;

    private final int previewMarginTop;

    private final int previewMarginSide;

    /**
     * Extra horizontal margin added on each side of the thumb when testing a touch; the vertical
     * test uses the thumb's exact bounds.
     */
    private final int touchSlop;

    /**
     * Posts and cancels the delayed hide on the looper of the thread that built this scroller.
     */
    private final Handler handler = new Handler();

    /**
     * Last slide-out animation. show() cancels it if it is still running, so the two slides do not
     * fight over translationX.
     */
    private AnimatorSet slideAnimator;

    private ObjectAnimator previewFadeAnimator;

    /**
     * Set true by show() and false by moveTrackOffscreen. While false, touches are not intercepted
     * and updateLayout does nothing.
     */
    private boolean visible = false;

    /**
     * Set when a hide is posted and cleared when it runs; cancelHide only removes the callback
     * while this is set.
     */
    private boolean hidePending = false;

    /**
     * True from an ACTION_DOWN on the thumb until the next UP or CANCEL. While set, touches go to
     * onTouchEvent, an idle scroll state does not schedule a hide, and updateLayout also places
     * the preview.
     */
    private boolean dragging = false;

    /**
     * Returns null when the references flag is off, so callers must handle having no scroller.
     */
    public static FastScroller create(RecyclerView recyclerView, int alignment) {
        if (FeatureFlags.isReferencesEnabled()) {
            return new FastScroller(recyclerView, alignment);
        } else
            return null;
    }

    /**
     * The list must already have its adapter, because an observer is registered on it here; a null
     * adapter would throw a NullPointerException.
     */
    private FastScroller(RecyclerView recyclerView, int alignment) {
        context = recyclerView.getContext();
        this.recyclerView = recyclerView;
        recyclerView.addOnLayoutChangeListener(this);
        recyclerView.addOnScrollListener(this);
        recyclerView.addOnItemTouchListener(this);

        // Only the general onChanged callback is overridden; the range-specific notifications keep
        // the observer's default behaviour.
        recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {

            @Override
            public void onChanged() {
                updateLayout();
            }
        });

        rightAligned = (alignment == 0);

        Resources resources = context.getResources();
        trackWidth = resources.getDimensionPixelSize(R.dimen.fastscroll_track_width);
        thumbHeight = resources.getDimensionPixelSize(R.dimen.fastscroll_thumb_height);
        previewHeight = resources.getDimensionPixelSize(R.dimen.fastscroll_preview_height);
        previewMinWidth = resources.getDimensionPixelSize(R.dimen.fastscroll_preview_min_width);
        // Margins use getDimensionPixelOffset, which truncates. Sizes use getDimensionPixelSize,
        // which rounds and keeps non-zero values at least one pixel.
        previewMarginTop = resources.getDimensionPixelOffset(R.dimen.fastscroll_preview_margin_top);
        previewMarginSide = resources.getDimensionPixelOffset(R.dimen.fastscroll_preview_margin_left_right);
        touchSlop = resources.getDimensionPixelOffset(R.dimen.fastscroll_touch_slop);

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the views live in the overlay, which does not lay them
        // out. Each one is measured and laid out by hand in the layout methods below.
        trackView = (ImageView) inflater.inflate(R.layout.fastscroll_track, null);
        thumbView = (ImageView) inflater.inflate(R.layout.fastscroll_thumb, null);
        previewView = (TextView) inflater.inflate(R.layout.fastscroll_preview, null);
        // applyColors calls getDrawable on the thumb, so the drawables must be set before it runs.
        applyDrawables();

        overlay = recyclerView.getOverlay();
        applyColors();

        overlay.add(trackView);
        overlay.add(thumbView);
        overlay.add(previewView);
        // Starts hidden: the track and thumb are shifted one track width past the edge, and the
        // preview is transparent.
        moveTrackOffscreen(false);
        previewView.setAlpha(0f);
    }


    private void updatePreviewText() {

        // The preview label comes from the first visible item; -1 means there is no such item.
        int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (firstVisibleItemPosition == -1) return;

        // Returns null if that position has no bound view holder; the preview text is then left
        // unchanged.
        RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(firstVisibleItemPosition);
        if (null == viewHolder) return;

        // Items opt in by storing a String under fast_scroll_tag. For any other item, the previous
        // preview text stays.
        if (viewHolder.itemView.getTag(R.id.fast_scroll_tag) instanceof String) {

            String previewText = (String) viewHolder.itemView.getTag(R.id.fast_scroll_tag);

            // At most two characters are shown: "apple" becomes "Ap", "b" becomes "B", and an
            // empty tag changes nothing.
            if (previewText.length() > 1) {
                previewView.setText(previewText.substring(0, 1).toUpperCase()
                        + previewText.substring(1, 2).toLowerCase());
            } else if (previewText.length() > 0) {
                previewView.setText(previewText.substring(0, 1).toUpperCase());
            }

        }

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // Events only arrive here after onInterceptTouchEvent returned true. The dragging check
        // stops stray events from moving the list.
        if (!dragging) return;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            case MotionEvent.ACTION_MOVE:
                scrollToTouch(event.getY());
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // While hidden the thumb is offscreen, so every touch is left to the list.
        if (!visible) return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming ACTION_DOWN on the thumb routes the rest of the gesture to onTouchEvent
                // instead of the list's own scrolling.
                if (isThumbHit(event.getX(), event.getY())) {
                    startDrag();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) endDrag();
                return false;
            case MotionEvent.ACTION_MOVE:
                // When not dragging, this falls through to return false.
                if (dragging) return true;
        }

        return false;
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // The scroller appears only on a user drag of a long list. Settling scrolls neither show
        // it nor cancel or schedule the hide.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            if (!visible && isScrollable()) {
                show();
            }
            cancelHide();
        } else if (newState == RecyclerView.SCROLL_STATE_IDLE && !dragging) {
            // An idle state during a thumb drag is ignored, because endDrag schedules the hide
            // itself.
            scheduleHide();
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        updateLayout();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Re-applies the offscreen translation so a hidden track stays off the edge after the list
        // resizes.
        if (!visible) moveTrackOffscreen(false);

        // Top padding is excluded so the thumb never travels into the padded area above the first
        // item. The overlay uses the list's own coordinates, so the bounds start at its 0,0.
        trackBounds.set(0, recyclerView.getPaddingTop(), right - left, bottom - top);

        layoutTrack();
        updateLayout();
    }

    public void applyColors() {
        // A theme value of 2 picks the darker grey multiply tint for the track; any other value
        // picks the lighter one.
        if (Dimens.theme == 2) {
            trackView.getDrawable().setColorFilter(0xffbdbdbd,
                    PorterDuff.Mode.MULTIPLY);
        } else {
            trackView.getDrawable().setColorFilter(0xffe0e0e0,
                    PorterDuff.Mode.MULTIPLY);
        }
        // SRC_ATOP paints the accent colour over the thumb's opaque pixels and keeps its shape.
        thumbView.getDrawable().setColorFilter(ThemeResolver.getAccentColor(),
                PorterDuff.Mode.SRC_ATOP);
        applyDrawables();
    }

    public void applyDrawables() {
        previewView.setBackground(FastScrollDrawables.getInstance()
                .getPreviewDrawable(rightAligned));
        // With the flag on, the thumb shows the pressed drawable while startDrag has it pressed.
        // Otherwise it always shows the unpressed drawable.
        if (FeatureFlags.isDrugCompareEnabled()) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_pressed},
                    FastScrollDrawables.getInstance().getThumbDrawable(true));
            // StateListDrawable picks the first matching state, so the wildcard must come last as
            // the fallback.
            states.addState(StateSet.WILD_CARD,
                    FastScrollDrawables.getInstance().getThumbDrawable(false));
            thumbView.setImageDrawable(states);
        } else {
            thumbView.setImageDrawable(FastScrollDrawables.getInstance()
                    .getThumbDrawable(false));
        }
    }

    private void cancelHide() {
        if (hidePending) handler.removeCallbacks(hideRunnable);
    }

    private void endDrag() {
        dragging = false;
        thumbView.setPressed(false);
        fadePreviewOut();
        scheduleHide();
    }

    /**
     * Returns the scroll position as a fraction: offset divided by (range minus extent). For
     * example, range 2000, extent 500 and offset 750 give 750/1500 = 0.5. Offsets past the
     * scrollable range are clamped to 1, and a zero range or extent reports 1.
     */
    private float getScrollFraction() {
        int scrollRange = recyclerView.computeVerticalScrollRange();
        int scrollExtent = recyclerView.computeVerticalScrollExtent();
        int scrollOffset = recyclerView.computeVerticalScrollOffset();
        int scrollableRange = scrollRange - scrollExtent;
        if (scrollRange == 0 || scrollExtent == 0) return 1f;
        return ((float) Math.min(scrollOffset, scrollableRange)) / scrollableRange;
    }

    /**
     * Maps the finger's y onto the thumb's travel and jumps to the matching adapter position.
     * Example: track top 0, height 1000 and thumb 100 give thumbTop 50 and thumbRange 900. A touch
     * at y 500 gives 450/900 = 0.5, so with 101 items the index is 50. The clamp keeps the
     * fraction in 0..1. The resulting scroll then calls onScrolled, which repositions the thumb.
     */
    private void scrollToTouch(float touchY) {
        int trackHeight = trackBounds.height();
        int trackPadding = thumbHeight / 2;
        int thumbTop = trackBounds.top + trackPadding;
        int thumbRange = trackHeight - thumbHeight;
        float fraction = Math.min(Math.max((touchY - thumbTop) / thumbRange, 0), 1);
        int itemCount = recyclerView.getAdapter().getItemCount();
        // The cast truncates, so the last item is reached only when the fraction is exactly 1.
        int index = (int) (fraction * (itemCount - 1));

        recyclerView.scrollToPosition(index);

    }

    private void moveTrackOffscreen(boolean animated) {
        // The track sits flush against its edge, so shifting it by one track width moves it just
        // past that edge.
        int trackOffsetX = rightAligned ? trackWidth : -trackWidth;

        if (animated) {
            ObjectAnimator trackOffscreenAnimator = ObjectAnimator.ofFloat(trackView,
                    View.TRANSLATION_X, trackOffsetX);
            ObjectAnimator thumbOffscreenAnimator = ObjectAnimator.ofFloat(thumbView,
                    View.TRANSLATION_X, trackOffsetX);
            slideAnimator = new AnimatorSet();
            slideAnimator.playTogether(trackOffscreenAnimator, thumbOffscreenAnimator);
            slideAnimator.setDuration(300); // ms
            slideAnimator.start();
        } else {
            trackView.setTranslationX(trackOffsetX);
            thumbView.setTranslationX(trackOffsetX);
        }
        // visible drops at once, before the animation ends, so touches stop being intercepted
        // immediately.
        visible = false;
    }

    /**
     * The list counts as scrollable only when its content is more than seven times the visible
     * extent. Range 8000 over extent 1000 gives 8, which is true; 7000 over 1000 gives exactly 7,
     * which is false.
     */
    private boolean isScrollable() {
        final int scrollRange = recyclerView.computeVerticalScrollRange();
        final int scrollExtent = recyclerView.computeVerticalScrollExtent();
        return (scrollRange != 0)
                && (scrollExtent != 0)
                && scrollRange / (float) scrollExtent
                > 7;
    }

    /**
     * x and y are in the list's coordinates, the same space the thumb is laid out in.
     */
    private boolean isThumbHit(float x, float y) {
        int hitLeft = thumbView.getLeft() - touchSlop;
        int hitRight = thumbView.getRight() + touchSlop;
        if (x < hitLeft || x > hitRight) return false;
        if (y < thumbView.getTop() || y > thumbView.getBottom()) return false;
        return true;
    }

    /**
     * Measures the preview no wider than the track bounds, widening it to previewMinWidth when the
     * text is narrow. It then places the preview beside the track on its inner side, with its
     * bottom at the thumb's centre.
     */
    private void layoutPreview(int thumbOffsetY) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackBounds.width(),
                View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(previewHeight,
                View.MeasureSpec.EXACTLY);
        previewView.measure(widthSpec, heightSpec);
        if (previewView.getMeasuredWidth() < previewMinWidth) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(previewMinWidth,
                    View.MeasureSpec.EXACTLY);
            previewView.measure(widthSpec, heightSpec);
        }
        int previewTop = trackBounds.top + previewMarginTop;
        int previewBottom = thumbOffsetY;
        int previewRight;
        int previewLeft;
        if (rightAligned) {
            previewRight = trackBounds.right
                    - trackWidth
                    - previewMarginSide;
            previewLeft = previewRight
                    - previewView.getMeasuredWidth();
        } else {
            previewLeft = trackBounds.left
                    + trackWidth
                    + previewMarginSide;
            previewRight = previewLeft
                    + previewView.getMeasuredWidth();
        }
        int thumbAlignedTop = thumbOffsetY
                - previewView.getMeasuredHeight();

        // Keep the preview below the top margin of the track
        if (thumbAlignedTop < previewTop) {
            // Example: previewTop 40, height 60 and thumb centre 80 give an aligned top of 20,
            // which is below 40. The preview then spans 40..100 rather than rising above the
            // margin.
            previewBottom = previewView.getMeasuredHeight()
                    + previewTop;
        } else {
            previewTop = thumbAlignedTop;
        }
        previewView.layout(previewLeft, previewTop, previewRight, previewBottom);
    }

    /**
     * thumbOffsetY is the thumb's vertical centre; the thumb is exactly trackWidth by thumbHeight.
     */
    private void layoutThumb(int thumbOffsetY) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackWidth,
                View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(thumbHeight,
                View.MeasureSpec.EXACTLY);
        int thumbLeft, thumbTop, thumbRight, thumbBottom;

        thumbView.measure(widthSpec, heightSpec);
        thumbLeft = rightAligned ? trackBounds.right - trackWidth : trackBounds.left;
        thumbTop = thumbOffsetY - thumbHeight / 2;
        thumbRight = rightAligned ? trackBounds.right : trackBounds.left + trackWidth;
        thumbBottom = thumbTop + thumbHeight;
        thumbView.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);
    }

    private void layoutTrack() {
        // The height is clamped at zero so that top padding taller than the list cannot produce a
        // negative measure spec.
        int h = trackBounds.height(), hSpec = Math.max(0, h);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(trackWidth, View.MeasureSpec.EXACTLY),
                heightSpec = View.MeasureSpec.makeMeasureSpec(hSpec, View.MeasureSpec.EXACTLY);
        int left = rightAligned ? trackBounds.right - trackWidth : trackBounds.left,
                top = trackBounds.top,
                right = rightAligned ? trackBounds.right : trackBounds.left + trackWidth,
                bottom = trackBounds.bottom;
        trackView.measure(widthSpec, heightSpec);
        trackView.layout(left, top, right, bottom);
    }

    private void show() {
        // Stops a running slide-out so it does not finish after the slide-in and push the thumb
        // back off.
        if (slideAnimator != null && slideAnimator.isRunning()) slideAnimator.cancel();
        ObjectAnimator trackOnscreenAnimator = ObjectAnimator.ofFloat(trackView,
                View.TRANSLATION_X, 0);
        ObjectAnimator thumbOnscreenAnimator = ObjectAnimator.ofFloat(thumbView,
                View.TRANSLATION_X, 0);
        AnimatorSet onscreenAnimator = new AnimatorSet();
        onscreenAnimator.playTogether(trackOnscreenAnimator, thumbOnscreenAnimator);
        onscreenAnimator.setDuration(150); // ms
        onscreenAnimator.start();
        // visible must be set before updateLayout, which returns early while it is false.
        visible = true;
        updateLayout();
    }

    private void showPreview() {
        // Cancels a running fade-out, which would otherwise keep lowering the alpha set just
        // below.
        if (previewFadeAnimator != null && previewFadeAnimator.isRunning()) {
            previewFadeAnimator.cancel();
        }
        previewView.setAlpha(1f);
    }

    private void startDrag() {
        dragging = true;
        // The pressed state selects the pressed thumb drawable when the state list is in use.
        thumbView.setPressed(true);
        // Runs with dragging already set, so the preview text and position are updated before it
        // becomes opaque.
        updateLayout();
        showPreview();
        cancelHide();
    }

    private void scheduleHide() {
        cancelHide();
        // Restarts the 1.5 second countdown: an earlier pending hide is removed before the new one
        // is posted.
        handler.postDelayed(hideRunnable, 1500/*ms*/);
        hidePending = true;
    }

    private void updateLayout() {
        if (!visible) return;
        int trackHeight = trackBounds.height();
        int thumbRange = trackHeight - thumbHeight;
        // The thumb centre travels from top + thumbHeight/2 over thumbRange. With top 0, height
        // 1000, thumb 100 and fraction 0.5, it is 50 + 450 = 500.
        int thumbOffsetY = trackBounds.top
                + thumbHeight / 2
                + (int) (getScrollFraction() * thumbRange);
        layoutThumb(thumbOffsetY);
        if (dragging) {
            updatePreviewText();
            layoutPreview(thumbOffsetY);

        }
    }

    private void fadePreviewOut() {
        // The animator is kept in a field so showPreview can cancel it if a new drag starts
        // mid-fade.
        previewFadeAnimator = ObjectAnimator.ofFloat(previewView, View.ALPHA, 0);
        previewFadeAnimator.setDuration(300); // ms
        previewFadeAnimator.start();
    }

    /**
     * Runs on the handler's looper: it slides the track and thumb out with animation and clears
     * hidePending.
     */
    private final Runnable hideRunnable = new Runnable() {

        @Override
        public void run() {
            moveTrackOffscreen(true);
            hidePending = false;
        }

    };
}
