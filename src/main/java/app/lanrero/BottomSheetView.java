/*
 * Hosts one SheetChild in a BottomSheetBehavior-driven panel inside this CoordinatorLayout, with
 * an optional dimmed backdrop. setChild rebuilds the hierarchy and parks the sheet hidden: an
 * optional divider and title come first, then the child's view, wrapped in a NestedScrollView when
 * it can't nested-scroll itself. The first layout afterward moves the sheet to collapsed or
 * expanded. Hiding runs in two passes: hideSheet asks the behavior to hide, then the behavior's
 * STATE_HIDDEN callback notifies the child and calls hideSheet again, which fades the backdrop
 * and, when the fade ends, sets GONE and reports to SheetListener.
 */
package app.lanrero;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import ru.telrira.drugs.lite.R;

import app.util.ThemeResolver;
import app.notify.Dimens;

/*
 *  This view provides a boss over a BottomSheetBehavior and provides an easily attached view hierarchy.
 */
public class BottomSheetView extends CoordinatorLayout {

    /**
     * Told when a hide finishes (after the backdrop fade) and when the backdrop is clicked to
     * cancel.
     */
    public interface SheetListener {

        public void onChildHidden(SheetChild child);

        public void onCancel();
    }
    
    /**
     * Receives the behavior's callbacks unchanged, before this class reacts to STATE_HIDDEN.
     */
    public interface SlideListener {
        public void onSlide(float offset);
        public void onStateChanged(int state);
    }

    /**
     * Supplies content and sizing for setChild; getView and getTitleView are called more than once
     * there, so they should return the same views each time.
     */
    public interface SheetChild {

        /**
         * Used as the content height, as the sheet height when isFullHeight is true, and as the
         * first peek height of a collapsible sheet.
         */
        public int getMaxChildHeight();

        public View getView();

        public void setBottomSheetView(BottomSheetView coordinatorView);

        public View getTitleView();

        public void onHidden();

        public boolean isCollapsible();

        public boolean isFullHeight();
	 }

    /**
     * Reset by setChild so that the next onLayout applies the collapsed or expanded state just
     * once.
     */
    private boolean laidOut = false;

    private SheetChild child;

    /**
     * Null until the first setChild; setHideable and hideSheet check for that.
     */
    private BottomSheetBehavior sheetBehavior;

    private SheetListener listener;
    
    private SlideListener slideListener;

    private ValueAnimator.AnimatorUpdateListener fadeListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The animated value is an ARGB int produced by the ArgbEvaluator set in
            // animateBackground.
            setBackgroundColor((int) valueAnimator.getAnimatedValue());
        }
    };

    private Animator.AnimatorListener hideListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // Runs only after the fade-out started by hideSheet, so the view disappears once the
            // backdrop has reached transparent.
            setVisibility(View.GONE);
            if (listener != null)
                listener.onChildHidden(child);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }
    };

    private LinearLayout contentLayout;

    private boolean initialized = false;

    private boolean collapsible = false;

    public BottomSheetView(Context context) {
        super(context);
        // Clicks reach this view outside the sheet, and only while setViewClickable(true) is in
        // effect; they are treated as a cancel.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel
                hideSheet();
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                if (listener != null)
                    listener.onCancel();
            }
        });
    }

    private BottomSheetBehavior.BottomSheetCallback sheetCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onSlide(View view, float slideOffset) {
        	if (slideListener != null)
        		slideListener.onSlide(slideOffset);
        }

        @Override
        public void onStateChanged(View view, int newState) {
        	if (slideListener != null)
        		slideListener.onStateChanged(newState);
        	
        	// Second pass of hiding: the state is now HIDDEN, so hideSheet goes on to the backdrop
        	// fade instead of calling setState again.
        	if (newState == BottomSheetBehavior.STATE_HIDDEN) {
        		if (child != null)
        			child.onHidden();
        		hideSheet();
        	}
        }
    };

    /**
     * Rebuilds the whole hierarchy for the new child; listeners set earlier are kept.
     */
    public void setChild(SheetChild child) {
        final int maxChildHeight = child.getMaxChildHeight();
        this.child = child;
        collapsible = child.isCollapsible();
        child.setBottomSheetView(this);
        removeAllViews();
        laidOut = false;
        initialized = false;
        contentLayout = new LinearLayout(getContext());
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // The divider is added only when there is a title, and it sits above it.
        if (child.getTitleView() != null) {
            View divider = new View(getContext());
            divider.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.divider_color));
            divider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) getContext().getResources().getDimension(R.dimen.divider_height)));
            contentLayout.addView(divider);
        }
        View titleView = child.getTitleView();
        if (titleView != null) {
            titleView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentLayout.addView(titleView);
        }
        // Full-height children fix the sheet at maxChildHeight; others let it wrap its content.
        CoordinatorLayout.LayoutParams coordinatorParams =
                new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, child.isFullHeight() ? maxChildHeight : ViewGroup.LayoutParams.WRAP_CONTENT);
        coordinatorParams.setBehavior(sheetBehavior = new BottomSheetBehavior<>(getContext(), null));
        contentLayout.setElevation(48.0f);
        contentLayout.setFadingEdgeLength(4);
        contentLayout.setHorizontalFadingEdgeEnabled(true);
        contentLayout.setLayoutParams(coordinatorParams);
        addView(contentLayout);
        // A child that already supports nested scrolling is added directly so its scrolling can
        // drive the sheet drag; any other view is wrapped in a NestedScrollView for the same
        // purpose.
        if (child.getView() instanceof androidx.core.view.NestedScrollingChild) {
            LinearLayout.LayoutParams paramsWrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxChildHeight);
            child.getView().setLayoutParams(paramsWrap);
            contentLayout.addView(child.getView());
        } else {
            NestedScrollView sv = new NestedScrollView(getContext());
            sv.setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
            sv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            contentLayout.addView(sv);
            FrameLayout.LayoutParams paramsWrap = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxChildHeight);
            child.getView().setLayoutParams(paramsWrap);
            sv.addView(child.getView());
        }
        // from reads the behavior set on coordinatorParams above, so this is that same instance;
        // the callback is attached to it.
        sheetBehavior = BottomSheetBehavior.from(contentLayout);
        sheetBehavior.addBottomSheetCallback(sheetCallback);
        sheetBehavior.setHideable(true);
        // Starting hidden lets the first onLayout move the sheet up into its collapsed or expanded
        // place.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public void setHideable(boolean isHideable) {
        if (sheetBehavior != null) {
            sheetBehavior.setHideable(isHideable);
        }
    }

    public void setListener(SheetListener listener) {
        this.listener = listener;
    }
    
    public void setOnSlideListener(SlideListener listener) {
    	this.slideListener = listener;
    }

    /**
     * Example: a collapsible child with maxChildHeight 600 and a current peek height of 0 gets a
     * peek of 600. If the peek is already nonzero, or there is no child, Dimens.dp(256) is used
     * instead. Non-collapsible sheets skip the collapsed state, so they move only between expanded
     * and hidden.
     */
    private void applyChildState() {
        if (collapsible) {
            int h = sheetBehavior.getPeekHeight() != 0 || child == null ? Dimens.dp(256) : child.getMaxChildHeight();
            sheetBehavior.setPeekHeight(h);
            sheetBehavior.setSkipCollapsed(false);
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            sheetBehavior.setSkipCollapsed(true);
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        initialized = true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The state is applied only after the sheet has been laid out, and only on the first
        // layout after setChild, so later layouts don't override the user's drags.
        if (!laidOut)
            applyChildState();
        laidOut = true;
    }

    public void hideSheet() {
        if (sheetBehavior != null) {
            // A shown sheet only starts hiding here; its STATE_HIDDEN callback calls back for the fade.
            if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                return;
            }
            // Without a clickable backdrop there is no fade, so hideListener never runs: the view
            // stays visible and onChildHidden is not called.
            if (isClickable())
                animateBackground(0x99000000, 0, fadeListener, hideListener);
            else
                setBackgroundColor(0);
        }
    }

    /**
     * Interpolates each ARGB channel between the two colors over 200 ms and passes each frame to
     * changeListener; listener, when given, sees the end of the fade.
     */
    private void animateBackground(int startColor, int endColor, ValueAnimator.AnimatorUpdateListener changeListener, Animator.AnimatorListener listener) {
        ValueAnimator colorAnimator = new ValueAnimator();
        colorAnimator.setIntValues(startColor, endColor);
        colorAnimator.setEvaluator(new ArgbEvaluator());
        colorAnimator.addUpdateListener(changeListener);
        if (listener != null)
            colorAnimator.addListener(listener);
        colorAnimator.setDuration(200);
        colorAnimator.start();
    }

    /**
     * Clickable starts a fade-in to 0x99000000 and makes backdrop clicks cancel the sheet; not
     * clickable clears the background at once, without animation.
     */
    public void setViewClickable(boolean isClickable) {
        this.setClickable(isClickable);
        if (isClickable) {
            animateBackground(0, 0x99000000, fadeListener, null);
        } else
            setBackgroundColor(0);
    }

}
