/*
 * Builds a vertical load-failure block: a thin divider inset by Dimens.dp(16), a centered message
 * from a string resource, and a full-width retry button. No listeners are attached here. Callers
 * reach the message and the button through the two getters to change the text or react to taps.
 */
package app.lanrero;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ThemeResolver;
import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

public class LoadErrorView extends LinearLayout {

    private Button retryButton;
    private TextView contentView;

    public LoadErrorView(final Context context) {
        super(context);
        // Vertical orientation stacks the three children top to bottom, in the order they are
        // added.
        setOrientation(LinearLayout.VERTICAL);
        View topDividerView = new View(getContext());
        topDividerView.setBackgroundColor(ThemeResolver.getPrimaryColor());
        LayoutParams topDividerViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(1)
        );
        topDividerViewLayoutParams.rightMargin = Dimens.dp(16);
        topDividerViewLayoutParams.leftMargin = Dimens.dp(16);
        topDividerView.setLayoutParams(topDividerViewLayoutParams);

        addView(topDividerView);


        contentView = new TextView(getContext());
        // The size is given explicitly in scaled pixels, so it does not follow the app font
        // setting.
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The message uses a fixed opaque dark color, while the divider above takes its color from
        // the theme.
        contentView.setTextColor(0xff212121);
        contentView.setText(R.string.failed_to_load_instruction);
        contentView.setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutParams descriptionViewLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        descriptionViewLayoutParams.topMargin = Dimens.dp(12);
        descriptionViewLayoutParams.bottomMargin = Dimens.dp(8);
        descriptionViewLayoutParams.rightMargin = Dimens.dp(16);
        descriptionViewLayoutParams.leftMargin = Dimens.dp(16);
        descriptionViewLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        contentView.setLayoutParams(descriptionViewLayoutParams);

        addView(contentView);

        retryButton = new Button(getContext());
        // This keeps the label exactly as written instead of letting the button style change its
        // case.
        retryButton.setAllCaps(false);
        retryButton.setText("ПОВТОРИТЬ");
        // The background is a drawable resource, so the button does not take theme colors.
        retryButton.setBackgroundResource(R.drawable.button_solid_gray);
        LayoutParams retryButtonLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                Dimens.dp(40)
        );
        retryButtonLayoutParams.topMargin = Dimens.dp(16);
        retryButtonLayoutParams.bottomMargin = Dimens.dp(16);
        retryButtonLayoutParams.rightMargin = Dimens.dp(16);
        retryButtonLayoutParams.leftMargin = Dimens.dp(16);
        retryButton.setLayoutParams(retryButtonLayoutParams);

        addView(retryButton);
    }

    public TextView getContentView() {
        return contentView;
    }

    public Button getRetryButton() {
        return retryButton;
    }
}
