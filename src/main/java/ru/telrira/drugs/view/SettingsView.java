/*
 * Builds the settings screen in code as a FrameLayout whose children are placed by top margins
 * rather than by a linear container. The screen has a toolbar title, fixed-height rows for text
 * size, dark theme, feedback, sharing and a web channel link, and an optional self-promotion view.
 * A review prompt and a text line are pinned to the bottom. Choices are written to AppSettings
 * first and then reported through SettingsListener: the text-size dialog saves the picked size and
 * resizes the labels, and the theme switch stores the theme, reapplies colors and signals the
 * change. Colors come from ThemeResolver and are reapplied on each theme flip.
 */
package ru.telrira.drugs.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ads.AdConfig;
import app.notify.AppSettings;
import app.notify.Dimens;
import android.view.ContextThemeWrapper;
import ru.telrira.drugs.lite.R;
import app.util.ThemeResolver;

public class SettingsView extends FrameLayout {

    private TextView        titleText;
    /**
     * Divider created next to the self-promotion view and hidden together with it when ads are
     * hidden.
     */
    private View fifthDivider;

    /**
     * Review prompt pinned to the bottom; its confirmations are forwarded to the listener.
     */
    private Review reviewView;

    /**
     * For font size and theme, the new value is already stored in AppSettings before the callback
     * runs; the other callbacks only report a tap.
     */
    public interface SettingsListener {
        
        void onAdClicked ();

        void onFontSizeChanged ();

        void onThemeChanged ();

        void onReviewRequested ();

        void onFeedbackRequested ();

        void onShareRequested ();

    }

    /**
     * Clickable, with the platform's selectable background so taps show feedback. Callers replace
     * these 60dp params with 56dp FrameLayout params that carry the row's top offset.
     */
    private FrameLayout createRow() {
        FrameLayout row = new FrameLayout(getContext());
        row.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(60)));
        row.setBackgroundResource(Dimens.selectableItemBackgroundId);
        row.setClickable(true);
        return row;
    }

    /**
     * Left-aligned, vertically centered single-line label. The 16sp set here is later overridden
     * by buildViews with the stored text size plus 1 or 2.
     */
    private TextView createRowLabel() {
        TextView label = new TextView(getContext());
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        label.setLayoutParams(layoutParams);
        label.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
        label.setSingleLine(true);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        label.setGravity(Gravity.CENTER_HORIZONTAL);
        return label;
    }


    // Dark theme
    private TextView        darkThemeLabel;
    private Switch          darkThemeSwitch;


    // Text size
    private View            firstDivider;
    private View            secondDivider;

    private TextView        textSizeLabel;
    private TextView        textSizeValue;

    // Feedback
    private View            thirdDivider;
    private View            fourthDivider;
    private TextView        feedbackLabel;

    private TextView        shareLabel;

    private TextView        telegramLabel;



    private View            shadowView;
    private TextView        versionText;


    private ImageView       feedbackIcon;
    private ImageView       navIcon;


    /**
     * Read when a click happens, not when the click handlers are made, so setListener takes effect
     * for views already built.
     */
    private SettingsListener    listener;
    private NumberPicker fontSizePicker;

    /**
     * Holds the most recent font-size dialog so its buttons and onDetachedFromWindow can dismiss
     * it.
     */
    private AlertDialog dialog;
    private View adView;

    boolean initialized = false;
    /**
     * True when ads should not show; set from AdConfig at the end of the build and by hideAds.
     */
    boolean mHideAds = false;

    /**
     * The listener is stored only after buildViews, so nothing during the build may call it.
     */
    public SettingsView(Context context, SettingsListener listener) {

        super(context);

        buildViews();
        this.listener = listener;
    }

    /**
     * Gradient from transparent at the bottom to the secondary text color at the top, used as a
     * shadow under the toolbar. A new drawable is made on each call, so it picks up the current
     * theme colors.
     */
    public static GradientDrawable getToolbarGradientDrawable () {
        return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0x00000000, ThemeResolver.getSecondaryTextColor()});
    }


    /**
     * Reads every color fresh from ThemeResolver and touches each label and divider field, so it
     * can run only after buildViews has created them all. The feedback arrow image is also
     * swapped, since its resource depends on the theme.
     */
    private void applyColors() {
        clearPending();

        versionText.setTextColor(ThemeResolver.getTitleColor());

        titleText.setTextColor(ThemeResolver.getPanelColor());

        // Dividers
        firstDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        secondDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        fifthDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        thirdDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());
        fourthDivider.setBackgroundColor(ThemeResolver.getPrimaryColor());

        // Texts Keys
        darkThemeLabel.setTextColor(ThemeResolver.getHighlightColor());
        textSizeValue.setTextColor(ThemeResolver.getHighlightColor());
        textSizeLabel.setTextColor(ThemeResolver.getHighlightColor());
        feedbackLabel.setTextColor(ThemeResolver.getHighlightColor());
        shareLabel.setTextColor(ThemeResolver.getHighlightColor());
        telegramLabel.setTextColor(ThemeResolver.getHighlightColor());

        shadowView.setBackground(getToolbarGradientDrawable());

        feedbackIcon.setImageResource(ThemeResolver.getArrowRightIconRes());

    }

    /**
     * Rows sit at top margins that are multiples of 56dp: text size at 1, dark theme at 2,
     * feedback at 3, share at 4, channel at 5, and the self-promotion view at 6.5. Example: at
     * density 2, 56dp is 112px, so the share row starts at 448px. Each divider shares its row's
     * offset, so it lies along that row's top edge.
     */
    private void buildViews() {

        setClickable(true);

        Toolbar toolbar = new Toolbar(getContext());
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, Dimens.dp(56));
        toolbar.setLayoutParams(toolbarParams);

        ActionBar.LayoutParams lp= new Toolbar.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;

        titleText = new TextView(getContext());
        titleText.setGravity(Gravity.CENTER_VERTICAL);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
        titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleText.setText(R.string.menu_settings);

        titleText.setLayoutParams(lp);

        toolbar.addView(titleText);

        addView(toolbar);

        FrameLayout row = createRow();
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFontSizeDialog();
            }
        });
        FrameLayout.LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(56));
        // Adding to the margin instead of setting it keeps any margin already in the params, which
        // is zero for new params.
        rowParams.topMargin += Dimens.dp(56);
        row.setLayoutParams(rowParams);

        this.addView(row);

        this.textSizeLabel = createRowLabel();
        textSizeLabel.setText(R.string.messages_text_size);

        row.addView(this.textSizeLabel);

        textSizeValue = new TextView(getContext());
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        textSizeValue.setLayoutParams(layoutParams);
        textSizeValue.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
        textSizeValue.setSingleLine(true);
        // Shows the stored size both as a number and at that size; the font size is replaced later
        // in the build.
        textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize());
        textSizeValue.setGravity(Gravity.CENTER_HORIZONTAL);
        textSizeValue.setText(String.valueOf(AppSettings.getTextSize()));

        row.addView(textSizeValue);

        row = createRow();
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping anywhere on the row flips the switch, which runs themeSwitchListener
                // just as a direct toggle would.
                darkThemeSwitch.setChecked(!darkThemeSwitch.isChecked());
            }
        });
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(56));
        rowParams.topMargin += Dimens.dp(56) * 2;
        row.setLayoutParams(rowParams);

        this.addView(row);

        this.darkThemeLabel = createRowLabel();
        darkThemeLabel.setText(R.string.dark_theme);

        row.addView(this.darkThemeLabel);

        this.darkThemeSwitch = new Switch(getContext());
        layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        darkThemeSwitch.setLayoutParams(layoutParams);
        darkThemeSwitch.setPadding(Dimens.dp(16), Dimens.dp(8), Dimens.dp(8), Dimens.dp(8));
        // Theme value 2 counts as dark here, the same value themeSwitchListener writes when
        // checked.
        darkThemeSwitch.setChecked(AppSettings.getTheme() == 2);

        row.addView(darkThemeSwitch);

        this.firstDivider = new View(getContext());
        LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(1));
        dividerParams.topMargin += Dimens.dp(56) * 2;
        this.firstDivider.setLayoutParams(dividerParams);
        addView(this.firstDivider);

        // Feedback
        row = createRow();
        this.feedbackIcon = new ImageView(getContext());
        feedbackIcon.setImageResource(ThemeResolver.getArrowRightIconRes());
        FrameLayout.LayoutParams feedbackIconParams = new FrameLayout.LayoutParams(Dimens.dp(24), Dimens.dp(24));
        feedbackIconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        feedbackIconParams.rightMargin = Dimens.dp(16);
        this.feedbackIcon.setLayoutParams(feedbackIconParams);
        row.addView(this.feedbackIcon);
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFeedbackRequested();
            }
        });
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(56));
        rowParams.topMargin += Dimens.dp(56) * 3;
        row.setLayoutParams(rowParams);

        this.addView(row);

        this.feedbackLabel = createRowLabel();
        feedbackLabel.setText(R.string.send_feedback);

        row.addView(this.feedbackLabel);

        this.secondDivider = new View(getContext());
        dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(1));
        dividerParams.topMargin += Dimens.dp(56) * 3;
        this.secondDivider.setLayoutParams(dividerParams);
        addView(this.secondDivider);

        // Share
        row = createRow();

        this.navIcon = new ImageView(getContext());
        navIcon.setImageResource(R.drawable.vector_favorite_black_24dp);

        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(Dimens.dp(24), Dimens.dp(24));
        iconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        iconParams.rightMargin = Dimens.dp(16);
        this.navIcon.setLayoutParams(iconParams);
        row.addView(this.navIcon);

        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onShareRequested();
            }
        });
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(56));
        rowParams.topMargin += Dimens.dp(56) * 4;
        row.setLayoutParams(rowParams);

        this.addView(row);

        this.shareLabel = createRowLabel();
        shareLabel.setText("Рассказать другу");

        row.addView(this.shareLabel);

        // Third divider
        this.thirdDivider = new View(getContext());
        dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(1));
        dividerParams.topMargin += Dimens.dp(56) * 4;
        this.thirdDivider.setLayoutParams(dividerParams);
        addView(this.thirdDivider);

        // Telegram
        row = createRow();

        this.navIcon = new ImageView(getContext());
        navIcon.setImageResource(R.drawable.vector_baseline_near_me_24);

        iconParams = new FrameLayout.LayoutParams(Dimens.dp(30), Dimens.dp(30));
        iconParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        iconParams.rightMargin = Dimens.dp(16);
        this.navIcon.setLayoutParams(iconParams);
        row.addView(this.navIcon);

        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent openTelegram = new Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel"));
                // resolveActivity returns null when no installed app can open the link, and then
                // the tap does nothing.
                if(openTelegram.resolveActivity(getContext().getPackageManager()) != null) {
                    getContext().startActivity(openTelegram);
                }
            }
        });
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(56));
        rowParams.topMargin += Dimens.dp(56) * 5;
        row.setLayoutParams(rowParams);

        this.addView(row);

        this.telegramLabel = createRowLabel();
        telegramLabel.setText("Подписывайтесь на наш Телеграм-канал");
        telegramLabel.setText("Наш Телеграм-канал");

        row.addView(this.telegramLabel);

        this.fourthDivider = new View(getContext());
        dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(1));
        dividerParams.topMargin += Dimens.dp(56) * 5;
        this.fourthDivider.setLayoutParams(dividerParams);
        addView(this.fourthDivider);

        // Own
        if (!AppSettings.isAdFree()) {
            if(AppSettings.preferences().isLite()) {
                adView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_lite_view, null);
            } else {
                adView = LayoutInflater.from(getContext()).inflate(R.layout.self_ad_view, null);
            }
            adView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAdClicked();
                }
            });
            LayoutParams adParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // 6.5 rows leaves half a row of space below the channel row, which ends at 6 rows. The
            // product is truncated to whole pixels: if 56dp is 147px, 955.5 becomes 955.
            adParams.topMargin = (int) (Dimens.dp(56) *6.5);
            adView.setLayoutParams(adParams);
            addView(adView);
        }

        fifthDivider = new View(getContext());
        dividerParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(1));
        dividerParams.topMargin += Dimens.dp(56) * 4;
        fifthDivider.setLayoutParams(dividerParams);
        addView(fifthDivider);

        // The play and report confirmations map to review and feedback requests, each checked
        // against a missing listener.
        reviewView = (Review) LayoutInflater.from(getContext()).inflate(R.layout.review, null, false);
        reviewView.setMode(1);
        LayoutParams reviewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        reviewParams.gravity = Gravity.BOTTOM;
        reviewParams.bottomMargin = Dimens.dp(24);
        reviewView.setLayoutParams(reviewParams);
        reviewView.setListener(new Review.ReviewListener() {
            @Override
            public void onPlayConfirmed() {
                if (listener != null) {
                    listener.onReviewRequested();
                }
            }

            @Override
            public void onReportConfirmed() {
                if (listener != null) {
                    listener.onFeedbackRequested();
                }
            }
        });
        addView(reviewView);

        shadowView = new View(getContext());
        LayoutParams shadowParams = new LayoutParams(LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // Uses Dimens.actionBarHeight for the shadow's top offset rather than the 56dp given to
        // the toolbar.
        shadowParams.topMargin = Dimens.actionBarHeight;
        shadowView.setLayoutParams(shadowParams);
        shadowView.setBackground(getToolbarGradientDrawable());
        addView(shadowView);

        darkThemeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textSizeValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textSizeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        feedbackLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        shareLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        telegramLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

        // Labels follow the stored message size plus 2sp, and the channel label plus 1sp, so the
        // screen scales with the chosen size. The OK handler of the size dialog sets these same
        // sizes again.
        darkThemeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize()  + 2);
        textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
        textSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
        feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
        shareLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
        telegramLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 1);

        // The switch's checked state was set before this listener is attached, so building neither
        // writes a theme nor calls the still-null listener.
        darkThemeSwitch.setOnCheckedChangeListener(themeSwitchListener);


        versionText = new TextView(getContext());
        versionText.setText("Актуальность базы - август 2023 (1.7.83)");
        versionText.setTextColor(ThemeResolver.getTitleColor());
        versionText.setTextSize(14f);
        versionText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Pinned to the bottom with a 4dp margin; applyColors also resets its color.
        rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.bottomMargin = Dimens.dp(4);
        rowParams.gravity = Gravity.BOTTOM;
        versionText.setLayoutParams(rowParams);
        addView(versionText);

        
        // Runs last, because it needs every field created above.
        applyColors();

        mHideAds = !AdConfig.shouldShowAds();
        Log.d("start_time", "mHideAds - "+mHideAds +" "+AdConfig.shouldShowAds());

        // Only users who are not ad-free have an adView, so the hiding is limited to them.
        if(mHideAds && !AppSettings.isAdFree())  {

            if(adView!= null) adView.setVisibility(View.GONE);
            if(fifthDivider!= null) fifthDivider.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a new picker and dialog on each open, with a range of 12 to 20 sp starting at the
     * stored size.
     */
    private void showFontSizeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.messages_text_size);
        builder.setCancelable(true);
        ContextThemeWrapper context = new ContextThemeWrapper(getContext(), R.style.NumberPickerText);
        fontSizePicker = new NumberPicker(context);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // is chosen by scrolling instead of typing.
        fontSizePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        fontSizePicker.setMinValue(12);
        fontSizePicker.setMaxValue(20);
        fontSizePicker.setValue(AppSettings.getTextSize() );
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                // Saved first so the label refresh below and onFontSizeChanged read the new size.
                AppSettings.setTextSize(fontSizePicker.getValue());
                textSizeValue.setText(String.valueOf(AppSettings.getTextSize()));

                darkThemeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textSizeValue.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                textSizeLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                feedbackLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));

                darkThemeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
                textSizeValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
                textSizeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
                feedbackLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
                shareLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
                telegramLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 1);

                listener.onFontSizeChanged();
            }
        });
        builder.setView(fontSizePicker);
        dialog = builder.create();
        dialog.show();

    }

    private void clearPending () {

    }


    /**
     * Writes theme 2 when checked and 1 otherwise, then updates Dimens.theme from the stored
     * value. Colors are reapplied before the listener is told, so the screen already shows the new
     * theme when onThemeChanged runs.
     */
    private CompoundButton.OnCheckedChangeListener themeSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AppSettings.preferences().putInt("default_theme", darkThemeSwitch.isChecked() ? 2 : 1);
            Dimens.theme = AppSettings.getTheme();
            applyColors();
            listener.onThemeChanged();
        }
    };

    /**
     * Records the choice, and for users who are not ad-free, also hides the promotion view and its
     * divider.
     */
    public void hideAds() {
        this.mHideAds = true;
        if(!AppSettings.isAdFree()) {
            adView.setVisibility(View.GONE);
            fifthDivider.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Asks the review prompt to recheck whether it should be shown.
     */
    public void refreshReview() {
        if (reviewView != null) {
            reviewView.updateReviewVisibility();
        }
    }

    /**
     * Replaces the listener given to the constructor; it takes effect at once, since handlers read
     * the field at click time.
     */
    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }
}
