/*
 * Base ViewGroup for rows that measure, place and paint their children themselves. A subclass's
 * onMeasure calls measureChild, which attaches each child the first time it is measured. Its
 * onLayout uses layoutWithMargins together with the outer sizes, and its onDraw calls drawChild,
 * because dispatchDraw here does nothing. Touch events are intercepted and routed in
 * dispatchTouchEvent: the child that accepts ACTION_DOWN is remembered in touchTarget and gets the
 * rest of that gesture.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the hand-laid rows. A subclass measures (measureChild), places (layoutWithMargins) and
 * draws (drawChild, from its onDraw) its children itself. A measured child is held as a child of
 * this view only so that its invalidates, posts and touches work; the usual child drawing is off.
 * A touch goes to the child under the finger and to the row: when the child takes the release (a
 * link, a clickable strip), the row's own click is cancelled.
 */
public class MeasuredView extends ViewGroup {

    protected int startOffset = 0;
    /**
     * The child that accepted the current gesture's ACTION_DOWN; it is null between gestures and
     * when no child took the press.
     */
    private View touchTarget;

    public MeasuredView(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, and the children are painted from onDraw.
        setWillNotDraw(false);
    }

    /**
     * Measures the child against the parent's specs less the space already used. Margins are not
     * taken off here: callers count them in the used space. A GONE child is skipped.
     */
    protected void measureChild(View child, int widthMeasureSpec, int widthUsed, int heightMeasureSpec, int heightUsed) {
        // Until its first measure, a child is not attached, so it receives neither touches nor
        // invalidate propagation. Passing true as the last argument keeps the add from requesting
        // a new layout in the middle of the measure pass.
        if (child.getParent() == null) {
            addViewInLayout(child, -1, child.getLayoutParams() != null ? child.getLayoutParams() : generateDefaultLayoutParams(), true);
        }
        // A GONE child keeps its last measured size, but getOuterWidth and getOuterHeight report 0
        // for it.
        if (child.getVisibility() == GONE) return;
        LayoutParams lp = child.getLayoutParams();
        // For example, with an EXACTLY 1080px parent spec and nothing used: lp 120 gives EXACTLY
        // 120, MATCH_PARENT gives EXACTLY 1080, and WRAP_CONTENT gives AT_MOST 1080.
        child.measure(getChildMeasureSpec(widthMeasureSpec, widthUsed, lp.width),
                getChildMeasureSpec(heightMeasureSpec, heightUsed, lp.height));
    }

    /** Places the child at (x + left margin, y + top margin) with its measured size. */
    public static void layoutWithMargins(View child, int x, int y) {
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            x += lp.leftMargin;
            y += lp.topMargin;
        }
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
    }

    /** Measured width plus margins; 0 when GONE. */
    public static int getOuterWidth(View child) {
        // For example, a 24dp image with a 16dp right margin gives 40dp.
        if (child.getVisibility() == GONE) return 0;
        int width = child.getMeasuredWidth();
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            width += lp.leftMargin + lp.rightMargin;
        }
        return width;
    }

    /** Measured height plus margins; 0 when GONE. */
    public static int getOuterHeight(View child) {
        if (child.getVisibility() == GONE) return 0;
        int height = child.getMeasuredHeight();
        if (child.getLayoutParams() instanceof MarginLayoutParams) {
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            height += lp.topMargin + lp.bottomMargin;
        }
        return height;
    }

    public static int getOccupiedHeight(View child) {
        return getOuterHeight(child);
    }

    /** Draws a VISIBLE child at its laid-out place. */
    protected void drawChild(View child, Canvas canvas) {
        // INVISIBLE children are skipped as well as GONE ones; layout still reserves space for
        // them.
        if (child.getVisibility() != VISIBLE) return;
        canvas.save();
        // The canvas is shifted so the child draws in its own coordinates; restore undoes the
        // shift for the next child.
        canvas.translate(child.getLeft(), child.getTop());
        child.draw(canvas);
        canvas.restore();
    }

    /**
     * The whole row is repainted, because the child's pixels come from this view's onDraw; the
     * child argument is not used.
     */
    protected void invalidateChild(View child) {
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The children are drawn by the subclass's onDraw.
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // The margin-aware type lets layoutWithMargins and the outer-size helpers read margins
        // from defaulted children too.
        return new OffsetLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Children get their events from dispatchTouchEvent below.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        boolean childTook = false;
        if (action == MotionEvent.ACTION_DOWN) {
            touchTarget = null;
            // Children are tried from the last attached to the first. The first one that contains
            // the point and returns true for the press becomes the target; a child under the
            // finger that declines lets the search continue.
            for (int i = getChildCount() - 1; i >= 0 && touchTarget == null; i--) {
                View child = getChildAt(i);
                if (child.getVisibility() == VISIBLE
                        && event.getX() >= child.getLeft() && event.getX() < child.getRight()
                        && event.getY() >= child.getTop() && event.getY() < child.getBottom()
                        && dispatchToChild(child, event)) {
                    touchTarget = child;
                }
            }
        } else if (touchTarget != null) {
            // Set only when the target consumed the release, meaning it handled a tap of its own.
            childTook = dispatchToChild(touchTarget, event) && action == MotionEvent.ACTION_UP;
        }
        // Read before the reset, so the row still reports the UP as consumed when a child held the
        // gesture.
        boolean gesture = touchTarget != null;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
        if (childTook) {
            // The row gets CANCEL in place of UP, which clears its pressed state without firing
            // its click.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            return true;
        }
        // Otherwise the row runs its own press and click handling. It returns true while a child
        // holds the gesture, so later events keep arriving.
        return super.dispatchTouchEvent(event) || gesture;
    }

    private boolean dispatchToChild(View child, MotionEvent event) {
        MotionEvent childEvent = MotionEvent.obtain(event);
        // The copy is moved into the child's coordinates, leaving the original event unchanged for
        // the row's own dispatch.
        childEvent.offsetLocation(-child.getLeft(), -child.getTop());
        boolean handled = child.dispatchTouchEvent(childEvent);
        childEvent.recycle();
        return handled;
    }

    public static class OffsetLayoutParams extends MarginLayoutParams {
        public OffsetLayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public interface RedrawListener {
        void invalidate();
    }
}
