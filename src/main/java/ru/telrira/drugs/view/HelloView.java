/*
 * Shows a first-run screen that asks the user to pick one of six roles before continuing. After
 * inflation it finds its views, picks a title size and top margin from the screen density and font
 * scale, wires the continue button and applies theme colors. Pressing continue with no role
 * checked shows a warning dialog and scrolls back to the question; with a role checked and a
 * ContinueListener set, it logs the role through AnalyticsLogger and then calls onContinue.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.ads.AnalyticsLogger;
import app.util.ThemeResolver;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class HelloView extends RelativeLayout
{

    private TextView titleView;
    private TextView subtitleView;
    private TextView youView;
    private RadioGroup rolesGroup;
    private RadioButton doctorButton;
    private RadioButton pharmacyWorkerButton;
    private RadioButton nursingStaffButton;
    private RadioButton juniorMedicalStaffButton;
    private RadioButton studentButton;
    private RadioButton patientButton;
    private TextView thankYouView;
    private MaterialButton continueButton;
    private View shadowView;
    /**
     * Only while this is set does a valid choice get logged and forwarded.
     */
    private ContinueListener listener;
    private ScrollView scrollView;

    public interface ContinueListener
    {
        void onContinue();
    }

    public HelloView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    /**
     * Needs the views looked up in onFinishInflate, which calls it as its last step.
     */
    private void applyTheme() {
        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
        titleView.setTextColor(ThemeResolver.getHighlightColor());
        subtitleView.setTextColor(ThemeResolver.getHighlightColor());
        youView.setTextColor(ThemeResolver.getHighlightColor());
        doctorButton.setTextColor(ThemeResolver.getHighlightColor());
        pharmacyWorkerButton.setTextColor(ThemeResolver.getHighlightColor());
        nursingStaffButton.setTextColor(ThemeResolver.getHighlightColor());
        juniorMedicalStaffButton.setTextColor(ThemeResolver.getHighlightColor());
        studentButton.setTextColor(ThemeResolver.getHighlightColor());
        patientButton.setTextColor(ThemeResolver.getHighlightColor());
        thankYouView.setTextColor(ThemeResolver.getHighlightColor());

        shadowView.setBackground(getToolbarGradientDrawable());
    }

    /**
     * TOP_BOTTOM makes the drawable transparent at the top and the secondary text color at the
     * bottom, the reverse of FtgSearchView's gradient.
     */
    public static GradientDrawable getToolbarGradientDrawable()
    {
        int colors[] = new int[2];
        colors[0] = Color.TRANSPARENT;
        colors[1] = ThemeResolver.getSecondaryTextColor();

        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor nothing is looked up or wired, so every field stays null there.
        if (!isInEditMode()) {
            titleView = findViewById(R.id.title_view);
            subtitleView = findViewById(R.id.subtitle_view);
            youView = findViewById(R.id.you_view);
            rolesGroup = findViewById(R.id.radio_group);
            doctorButton = findViewById(R.id.doctor);
            pharmacyWorkerButton = findViewById(R.id.pharmacy_worker);
            nursingStaffButton = findViewById(R.id.nursing_staff);
            juniorMedicalStaffButton = findViewById(R.id.junior_medical_staff);
            studentButton = findViewById(R.id.student);
            patientButton = findViewById(R.id.patient);
            thankYouView = findViewById(R.id.thank_you_view);
            continueButton = findViewById(R.id.button);
            shadowView = findViewById(R.id.shadow_view);
            scrollView = findViewById(R.id.scroll_view);

            // Any exception here, for example the title's layout params not being
            // LinearLayout.LayoutParams, is swallowed and leaves the XML size and margin in place.
            try {
                // DENSITY_DEVICE_STABLE exists only from API 24 (N), so older devices keep the XML
                // values.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final float fontScale = getResources().getConfiguration().fontScale;
                    final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleView.getLayoutParams();

                    // larger title only at the stable density and default font scale
                    if (metrics.densityDpi == DisplayMetrics.DENSITY_DEVICE_STABLE && fontScale == 1) {
                        Log.d("DENSITY", "normal " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE);

                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
                        params.topMargin = Dimens.dpToPx(48);
                        titleView.setLayoutParams(params);
                    } else {
                        Log.d("DENSITY", "zoomed " + metrics.densityDpi + " " + DisplayMetrics.DENSITY_DEVICE_STABLE + " " + fontScale);

                        // Example: a font scale of 1.15, or a display size that differs from the
                        // stable density, lands here and gives 24 sp text with a 24 dp top margin.
                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                        params.topMargin = Dimens.dpToPx(24);
                        titleView.setLayoutParams(params);
                    }
                }
            } catch (Exception e) {}

            continueButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // RadioGroup returns -1 when no button is checked.
                    if (rolesGroup.getCheckedRadioButtonId() == -1) {
                        Log.d("test", "test " + rolesGroup.getCheckedRadioButtonId());

                        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(getContext());
                        builder.setTitle("Внимание!");
                        builder.setMessage("Для продолжения необходимо выбрать кто Вы");
                        builder.setPositiveButton("Понятно", null);

                        // The message TextView exists only once the dialog is shown, and the
                        // lookup can still return null, hence the check.
                        AlertDialog dialog = builder.show();

                        TextView textView = dialog.findViewById(android.R.id.message);
                        if (textView != null) {
                            textView.setTypeface(null, Typeface.BOLD);
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                            textView.setTextColor(Color.BLACK);
                        }

                        // Queued 100 ms later so that the role question scrolls into view.
                        scrollView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.smoothScrollTo(0, youView.getTop());
                            }
                        }, 100);
                    } else {
                        // With no listener set, a valid choice does nothing, not even the
                        // analytics call.
                        if (listener != null) {

                            String userType = null;

                            if (rolesGroup.getCheckedRadioButtonId() == R.id.doctor) {
                                userType = "Doctor";
                            }
                            else if (rolesGroup.getCheckedRadioButtonId() == R.id.pharmacy_worker) {
                                userType = "Pharmacy worker";
                            }
                            else if (rolesGroup.getCheckedRadioButtonId() == R.id.nursing_staff) {
                                userType = "Nursing staff";
                            }
                            else if (rolesGroup.getCheckedRadioButtonId() == R.id.junior_medical_staff) {
                                userType = "Junior medical staff";
                            }
                            else if (rolesGroup.getCheckedRadioButtonId() == R.id.student) {
                                userType = "Student";
                            }
                            else if (rolesGroup.getCheckedRadioButtonId() == R.id.patient) {
                                userType = "Patient";
                            }
                            else {
                                // Reached only for a checked id that matches none of the six role
                                // buttons.
                                userType = "-";
                            }

                            // The role is logged before onContinue so the event is sent before the
                            // listener moves on.
                            AnalyticsLogger.logUserType(userType);

                            listener.onContinue();
                        }
                    }
                }
            });

            applyTheme();
        }
    }

    public void setListener(ContinueListener listener)
    {
        this.listener = listener;
    }
}
