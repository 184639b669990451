/*
 * Shows a rate-the-app prompt that moves between three states: a rating bar (0), a prompt with the
 * play yes/no buttons for ratings above 4 (1), and a prompt with the report yes/no buttons for
 * ratings from 1 to 4 (2). User choices are saved as flags in AppSettings. updateReviewVisibility
 * reads those flags, plus the month when the prompt was last dismissed, to decide whether the
 * content shows at all. Setters may run before inflation; they only store the value, and
 * onFinishInflate reapplies state and then mode. Confirmations go out through ReviewListener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import app.notify.AppSettings;
import ru.telrira.drugs.lite.R;

public class Review extends RelativeLayout {

    // UI
    private RelativeLayout contentLayout;
    /**
     * Visible only in mode 0; tapping it hides the content and records the current month.
     */
    private ImageButton hideButton;
    private TextView state0Title, state1Title, state2Title;
    private RatingBar ratingBar;
    private LinearLayout playButtons, reportButtons;
    private Button playNoButton, playYesButton;
    private Button reportNoButton, reportYesButton;

    // State
    private int mode = 0;
    /**
     * 0 = rating bar, 1 = play prompt, 2 = report prompt; any other value leaves all three hidden.
     */
    private int state = 0;

    // Listener
    private ReviewListener listener;

    public Review(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    /**
     * Stores Calendar.MONTH, an index from 0 to 11 with no year, so updateReviewVisibility
     * compares month indexes only.
     */
    private void saveLastMonth () {
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        AppSettings.getInstance().putInt("review_last_month", month);
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;

        // Before onFinishInflate the views are not bound; the state is kept and drawn later by
        // onFinishInflate.
        if (state0Title == null) return;

        // Everything is hidden first, so afterwards exactly one title/control pair is visible, or
        // none for an unknown state.
        state0Title.setVisibility(View.INVISIBLE);
        state1Title.setVisibility(View.INVISIBLE);
        state2Title.setVisibility(View.INVISIBLE);
        ratingBar.setVisibility(View.INVISIBLE);

        // Huawei
        if (AppSettings.isHuawei()) {
            state1Title.setText("Перейти в AppGallery\nдля оценки?");
        }

        playButtons.setVisibility(View.INVISIBLE);
        reportButtons.setVisibility(View.INVISIBLE);

        if (this.state == 0) {
            state0Title.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.VISIBLE);
        } else if (this.state == 1) {
            state1Title.setVisibility(View.VISIBLE);
            playButtons.setVisibility(View.VISIBLE);
        } else if (this.state == 2) {
            state2Title.setVisibility(View.VISIBLE);
            reportButtons.setVisibility(View.VISIBLE);
        }
    }

    public void updateReviewVisibility() {
        int lastMonth = AppSettings.getInstance().getInt("review_last_month", -1);
        boolean is_report_send = AppSettings.getInstance().getBoolean("is_report_send", false);
        boolean is_report_really_send = AppSettings.getInstance().getBoolean("is_report_really_send", false);
        boolean is_play_yes_clicked = AppSettings.getInstance().getBoolean("is_play_yes_clicked", false);

        Log.d("review", "____");
        Log.d("review", "lastMonth " + lastMonth);
        Log.d("review", "IS_REPORT_SEND " + is_report_send);
        Log.d("review", "IS_REPORT_REALLY_SEND " + is_report_really_send);
        Log.d("review", "IS_PLAY_YES_CLICKED " + is_play_yes_clicked);

        // Permanent hide: play was confirmed, or a report is flagged both sent and really sent.
        // This class writes only is_report_send, so report yes alone does not satisfy this check.
        if ((is_report_send && is_report_really_send) || is_play_yes_clicked) {
            contentLayout.setVisibility(View.GONE);
            return;
        }

        // -1 means the hide button was never used. Example: hidden in month 4 and now month 4
        // gives GONE; now month 5 shows it again. Outside mode 0 this check is skipped.
        if (lastMonth != -1 && mode == 0) {
            Calendar calendar = Calendar.getInstance();
            int month = calendar.get(Calendar.MONTH);
            Log.d("review", "month " + month);
            if (month == lastMonth) {
                contentLayout.setVisibility(View.GONE);
                return;
            }
        }

        // Each reshow starts at the rating bar with no stars. setRating(0) also fires the rating
        // listener, and its delayed check leaves state 0.
        contentLayout.setVisibility(View.VISIBLE);
        ratingBar.setRating(0);
        setState(0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor nothing is bound or wired, so the setters keep returning early on
        // their null checks.
        if (isInEditMode()) return;

        // UI
        this.hideButton = this.findViewById(R.id.hide_button);
        this.state0Title = this.findViewById(R.id.title0);
        this.state1Title = this.findViewById(R.id.title1);
        this.state2Title = this.findViewById(R.id.title2);
        this.ratingBar = this.findViewById(R.id.ratingBar);
        this.playButtons = this.findViewById(R.id.play_buttons);
        this.playNoButton = this.findViewById(R.id.play_no_button);
        this.playYesButton = this.findViewById(R.id.play_yes_button);
        this.reportButtons = this.findViewById(R.id.report_buttons);
        this.reportNoButton = this.findViewById(R.id.report_no_button);
        this.reportYesButton = this.findViewById(R.id.report_yes_button);
        this.contentLayout = this.findViewById(R.id.content);

        // Hide button
        hideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                contentLayout.setVisibility(View.GONE);
                saveLastMonth();
            }
        });

        // Play handling
        playNoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // "No" goes back to the rating bar with the stars cleared, so the user can rate
                // again.
                ratingBar.setRating(0);
                setState(0);
            }
        });
        playYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the content right away; the flag written below keeps it hidden on later
                // updateReviewVisibility calls.
                contentLayout.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onPlayConfirmed();
                }

                AppSettings.getInstance().putBoolean("is_play_yes_clicked", true);
            }
        });

        // Report handling
        reportNoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ratingBar.setRating(0);
                setState(0);
            }
        });
        reportYesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only is_report_send is stored here; updateReviewVisibility keeps the content
                // hidden only if is_report_really_send is also true.
                contentLayout.setVisibility(View.GONE);

                if (listener != null) {
                    listener.onReportConfirmed();
                }
                AppSettings.getInstance().putBoolean("is_report_send", true);
            }
        });

        // Order matters: setState draws the stored state, then setMode runs
        // updateReviewVisibility, which either hides the content or resets it to state 0.
        setState(this.state);
        setMode(this.mode);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                Log.d("review", ratingBar.getRating() + " "+ rating + " " + fromUser);
                // Fires for user touches and for setRating alike. After 300 ms it reads the bar's
                // current rating, not the callback value. Example: 5 gives state 1, 3 gives state
                // 2, and 0 or anything below 1 matches neither branch, so the state is kept.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ratingBar.getRating() >= 1 && ratingBar.getRating() <= 4) {
                            state = 2;
                        } else if (ratingBar.getRating() > 4) {
                            state = 1;
                        }
                        setState(state);
                    }
                }, 300);
            }
        });
    }

    public void setListener(ReviewListener listener) {
        this.listener = listener;
    }

    public void setMode(int mode) {
        this.mode = mode;

        // Before inflation only the mode is stored; onFinishInflate calls setMode again.
        if (this.hideButton == null) return;

        if (mode == 0) {
            hideButton.setVisibility(VISIBLE);
        } else {
            hideButton.setVisibility(View.INVISIBLE);
        }

        // Visibility is recomputed because the monthly rule depends on the mode.
        updateReviewVisibility();
    }

    public void reset() {

    }

    // Listener
    public interface ReviewListener {
        /**
         * Called on play yes, before is_play_yes_clicked is stored.
         */
        void onPlayConfirmed();
        /**
         * Called on report yes, before is_report_send is stored.
         */
        void onReportConfirmed();
    }

}
