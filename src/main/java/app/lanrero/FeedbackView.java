/*
 * Full-screen panel that collects a feedback message and an optional email and writes them as one
 * document to a Firestore "feedback" collection. The constructor builds the whole view tree in
 * code: a toolbar with back and send actions, a gradient divider, an info line, and a vertical
 * form holding an email hint and two input fields styled by Dimens.theme. Drafts round-trip
 * through AppSettings. The fields are filled from the feedback_email and feedback_message keys on
 * creation, and saveDraft writes them back on detach; after a successful send it clears them
 * instead. The back arrow and a successful send both report to the listener through onViewClicked.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import androidx.appcompat.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.ads.AnalyticsLogger2;
import app.notify.AppSettings;
import app.notify.Dimens;
import com.google.gson.Gson;
import app.drugdetail.DrugPageView;
import app.util.TextFormatUtils;
import app.util.ThemeResolver;

public class FeedbackView extends com.google.android.material.internal.ScrimInsetsFrameLayout {
    /**
     * Set only by a successful send. It makes saveDraft store empty strings instead of the typed
     * text.
     */
    boolean sent = false;
    private Toolbar toolbar;
    private View divider;
    private TextView infoText;
    private TextView emailHintText;
    private TextInputEditText emailInput;
    private TextInputEditText messageInput;
    private TextInputLayout messageLayout;
    private TextInputLayout emailLayout;
    /**
     * Receives onViewClicked(this) both for back navigation and after a send.
     */
    private DrugPageView.Listener listener;

    public FeedbackView(Context context, DrugPageView.Listener listener) {
        super(context);
        // Being clickable makes this panel consume touches on its empty areas instead of passing
        // them to views underneath.
        setClickable(true);
        this.listener = listener;

        setBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        toolbar = new Toolbar(getContext());
        // R here is the appcompat R from the imports; the app's own resources are referenced by
        // full package name throughout.
        toolbar.setPopupTheme(Dimens.theme == 2 ? R.style.ThemeOverlay_AppCompat_Dark
                : R.style.ThemeOverlay_AppCompat_Light);
        toolbar.setContentInsetStartWithNavigation(Dimens.dp(80));
        toolbar.setTitleTextColor(ThemeResolver.getPanelColor());
        toolbar.setSubtitleTextColor(ThemeResolver.getPanelColor());

        FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Dimens.actionBarHeight
        );
        // The 24dp offset is repeated for the divider and the form, so both start directly under
        // the toolbar.
        toolbarParams.topMargin = Dimens.dp(24);
        toolbar.setLayoutParams(toolbarParams);
        this.addView(toolbar);
        toolbar.setTitle(ru.telrira.drugs.lite.R.string.send_feedback);
        toolbar.setNavigationIcon(ThemeResolver.getBackIconRes());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FeedbackView.this.listener.onViewClicked(FeedbackView.this);
            }
        });
        toolbar.inflateMenu(ru.telrira.drugs.lite.R.menu.send_feedback);

        // A theme value of 1 picks the light send icon; any other value picks the dark one.
        toolbar.getMenu().findItem(ru.telrira.drugs.lite.R.id.action_send_feedback).setIcon(
                Dimens.theme == 1 ?
                        ru.telrira.drugs.lite.R.drawable.vector_send_accent_light_24dp
                        : ru.telrira.drugs.lite.R.drawable.vector_send_accent_dark_24dp
        );

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Only the send item is handled; other items return false.
                if (item.getItemId() == ru.telrira.drugs.lite.R.id.action_send_feedback) {
                    sendFeedback();
                    return true;
                }
                return false;
            }
        });

        this.divider = new FrameLayout(this.getContext());
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(4));
        // The divider's top equals the toolbar's height plus its 24dp top margin.
        dividerParams.topMargin = Dimens.actionBarHeight;
        dividerParams.topMargin += Dimens.dp(24);
        this.divider.setLayoutParams(dividerParams);
        this.divider.setBackground(GradientFactory.createBottomTopGradient());
        this.addView(this.divider);

        infoText = new TextView(this.getContext());
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize());
        infoText.setText("Следующий отзыв Вы можете отправить завтра");
        infoText.setTextColor(ThemeResolver.getHighlightColor());
        infoText.setGravity(Gravity.CENTER_HORIZONTAL);
        FrameLayout.LayoutParams infoTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The info line is placed three action-bar heights down, but the constructor hides it
        // below.
        infoTextParams.topMargin = Dimens.actionBarHeight * 3;
        infoTextParams.leftMargin = Dimens.dp(24);
        infoTextParams.rightMargin = Dimens.dp(24);
        infoTextParams.gravity = Gravity.CENTER_HORIZONTAL;

        infoText.setLayoutParams(infoTextParams);
        this.addView(infoText);

        LinearLayout formContainer = new LinearLayout(this.getContext());
        formContainer.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams formContainerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The form uses the same top offset as the divider.
        formContainerLayoutParams.topMargin = Dimens.actionBarHeight;
        formContainerLayoutParams.topMargin += Dimens.dp(24);
        formContainer.setLayoutParams(formContainerLayoutParams);
        this.addView(formContainer);

        emailHintText = new TextView(this.getContext());
        emailHintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize());
        emailHintText.setText("Если хотите получить ответ - укажите email");
        emailHintText.setTextColor(ThemeResolver.getDividerLineColor());
        emailHintText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        FrameLayout.LayoutParams emailHintTextParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailHintTextParams.topMargin = Dimens.dp(16);
        emailHintTextParams.leftMargin = Dimens.dp(20);
        emailHintTextParams.rightMargin = Dimens.dp(16);
        emailHintTextParams.gravity = Gravity.CENTER_HORIZONTAL;

        emailHintText.setLayoutParams(emailHintTextParams);
        formContainer.addView(emailHintText);


        // A theme value of 1 selects the light input style and any other value the dark one; both
        // fields share it.
        int resId = Dimens.theme == 1 ? ru.telrira.drugs.lite.R.style.TextInputLayoutLight
                : ru.telrira.drugs.lite.R.style.TextInputLayoutDark;

        // TextInputLayout takes its style from its context's theme, so the style is applied by
        // wrapping the context.
        ContextThemeWrapper contextEmail =
                new ContextThemeWrapper(getContext(), resId);

        this.emailLayout = new TextInputLayout(contextEmail);
        FrameLayout.LayoutParams emailLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emailLayoutParams.leftMargin = Dimens.dp(16);
        emailLayoutParams.rightMargin = Dimens.dp(16);
        this.emailLayout.setBoxBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        // Only with theme 2 does the email box get an accent stroke and hint colour; the message
        // box below gets only the hint colour.
        if (Dimens.theme == 2) {
            this.emailLayout.setBoxStrokeColor(ThemeResolver.getAccentColor());
            this.emailLayout.setDefaultHintTextColor(ContextCompat.getColorStateList(getContext(),
                    ru.telrira.drugs.lite.R.color.text_input_box_stroke));
        }
        this.emailLayout.setLayoutParams(emailLayoutParams);
        formContainer.addView(this.emailLayout);
        // Built from the layout's themed context so the edit text picks up the same style.
        this.emailInput = new TextInputEditText(this.emailLayout.getContext());
        this.emailInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        this.emailInput.setSingleLine(true);
        this.emailInput.setHintTextColor(ThemeResolver.getTitleColor());
        this.emailInput.setHint("Введите Email");
        this.emailInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.emailLayout.addView(this.emailInput);


        ContextThemeWrapper contextMessage =
                new ContextThemeWrapper(getContext(), resId);
        this.messageLayout = new TextInputLayout(contextMessage);
        FrameLayout.LayoutParams messageLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        messageLayoutParams.topMargin = Dimens.dp(8);

        messageLayoutParams.bottomMargin = Dimens.dp(16);
        messageLayoutParams.leftMargin = Dimens.dp(16);

        messageLayoutParams.rightMargin = Dimens.dp(16);

        this.messageLayout.setBoxBackgroundColor(ThemeResolver.getPanelSecondaryColor());

        if (Dimens.theme == 2) {
            this.messageLayout.setDefaultHintTextColor(ContextCompat.getColorStateList(getContext(),
                    ru.telrira.drugs.lite.R.color.text_input_box_stroke));
        }
        this.messageLayout.setLayoutParams(messageLayoutParams);
        formContainer.addView(this.messageLayout);
        this.messageInput = new TextInputEditText(this.messageLayout.getContext());
        this.messageInput.setSingleLine(false);

        this.messageInput.setHint(ru.telrira.drugs.lite.R.string.message);
        this.messageInput.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.messageLayout.addView(this.messageInput);
        this.emailInput.setTextColor(ThemeResolver.getHighlightColor());
        this.messageInput.setTextColor(ThemeResolver.getHighlightColor());
        this.emailInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit to the email clears the error that sendFeedback may have set on its
                // layout.
                FeedbackView.this.emailLayout.setError("");
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.messageInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit to the message clears the "no message" error from sendFeedback.
                FeedbackView.this.messageLayout.setError("");
            }

            public void afterTextChanged(Editable s) {
            }
        });

        int fday = getCurrentDay();
        AppSettings.getInstance().getInt("fday", fday - 1);
        // On creation the form and send action are always shown and the info line is hidden.
        this.infoText.setVisibility(View.GONE);
        this.messageLayout.setVisibility(View.VISIBLE);
        this.emailLayout.setVisibility(View.VISIBLE);
        this.toolbar.getMenu().findItem(ru.telrira.drugs.lite.R.id.action_send_feedback).setVisible(true);

        // Restores the draft that saveDraft stored under these keys.
        emailInput.setText(AppSettings.getInstance().getString("feedback_email"));
        messageInput.setText(AppSettings.getInstance().getString("feedback_message"));
    }

    /**
     * Validates, then sends. An empty or whitespace-only message sets an error on the message
     * field. A non-empty email that fails the email pattern sets an error on the email field,
     * while an empty email is accepted. Only when both checks pass does it mark the feedback sent,
     * clear the draft, record the day, hide the keyboard, write the document and close.
     */
    private void sendFeedback() {
        if (this.messageInput.getText().toString().trim().isEmpty()) {
            this.messageLayout.setError("Отзыв не указан");
        } else {
            if (!TextUtils.isEmpty(this.emailInput.getText().toString().trim()) && !this.isValidEmail(this.emailInput.getText().toString().trim())) {
                this.emailLayout.setError("Неправильный email");
            } else {
                AppSettings.getInstance().putBoolean("is_report_really_send", true);
                sent = true;
                // sent is already true, so this stores empty strings and the next open starts
                // blank.
                this.saveDraft();
                AppSettings.getInstance().putInt("fday", getCurrentDay());

                TextFormatUtils.hideKeyboard(messageInput);
                TextFormatUtils.hideKeyboard(emailInput);

                // push() on a Realtime Database reference generates a unique key on the client
                // without writing anything; the key is reused as the Firestore document id.
                String uid = com.google.firebase.database.FirebaseDatabase.getInstance().getReference().push().getKey();


                // Write a message to the database
                Map<String, Object> feedback = new HashMap();
                Gson gson = new Gson();
                // Device and app statistics are serialised to a JSON string and stored under the
                // info field.
                String info = gson.toJson(AnalyticsLogger2.buildStatInfo(true));
                feedback.put("email", emailInput.getText().toString().trim());
                feedback.put("message", this.messageInput.getText().toString().trim());
                feedback.put("info", info);

                // The write starts without a completion listener and the listener is notified
                // right away, so closing does not wait for the network.
                FirebaseFirestore.getInstance()
                        .collection("feedback").document(uid)
                        .set(feedback);

                this.listener.onViewClicked(this);
            }
        }
    }

    /**
     * Returns the day of the month, 1 to 31, so the same value recurs each month.
     */
    private int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(Calendar.DATE);
    }


    public boolean isValidEmail(String target) {
        // Requires a full match; an empty string does not match, which is why sendFeedback checks
        // for emptiness first.
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public void saveDraft() {
        // After a send the saved draft is blanked; otherwise the trimmed field contents are
        // stored.
        if (sent) {
            AppSettings.getInstance().putString("feedback_email", "");
            AppSettings.getInstance().putString("feedback_message", "");
        } else {
            AppSettings.getInstance().putString("feedback_email", this.emailInput.getText().toString().trim());
            AppSettings.getInstance().putString("feedback_message", this.messageInput.getText().toString().trim());
        }
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Saving on detach keeps unsent text for the next time the panel opens.
        this.saveDraft();
    }

    public void setText(String text) {
        // Null or empty text changes nothing. Otherwise the message is replaced, and the keyboard
        // is opened on it 400 ms later through the calling thread's looper.
        if (!TextUtils.isEmpty(text)) {
            messageInput.setText(text);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    TextFormatUtils.showKeyboard(
                            messageInput
                    );
                }
            }, 400);
        }
    }
}
