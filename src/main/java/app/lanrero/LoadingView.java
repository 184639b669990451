/*
 * A full-size panel that shows one centered, single-line loading message in the theme's secondary
 * panel and highlight colors.
 */
package app.lanrero;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.telrira.drugs.lite.R;

import app.util.ThemeResolver;
import app.notify.Dimens;

public class LoadingView extends FrameLayout {
  private TextView loadingText;

  public LoadingView(
          Context context) {
    super(context);

    loadingText = new TextView(getContext());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    loadingText.setLayoutParams(layoutParams);
    // Dimens.dp turns density-independent units into pixels: 16 horizontally and 8 vertically.
    loadingText.setPadding(Dimens.dp(16), Dimens.dp(8),
            Dimens.dp(16), Dimens.dp(8));
    loadingText.setSingleLine(true);
    // Size is in sp, so it follows the user's system font scale.
    loadingText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    loadingText.setGravity(Gravity.CENTER_HORIZONTAL);
    loadingText.setText(R.string.state_loading);
    addView(loadingText);

    // Must run after loadingText is created, since applyTheme colors it directly.
    applyTheme();
  }

  private void applyTheme() {
    setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
    loadingText.setTextColor(ThemeResolver.getHighlightColor());
  }
}
