/*
 * A bottom-sheet child that shows one fixed Russian-language paragraph on the theme's secondary
 * panel color. It reports itself as collapsible and not full height, offers no title view, and
 * only records the sheet it is attached to.
 */
package app.lanrero;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.util.ThemeResolver;
import app.notify.Dimens;

public class ReferenceInfoView extends LinearLayout implements BottomSheetView.SheetChild {
  private TextView referenceText;
  /**
   * Weak, so this view does not keep the sheet reachable. Null until setBottomSheetView is
   * called.
   */
  WeakReference<BottomSheetView> coordinatorRef;

  public ReferenceInfoView(Context context) {
    super(context);

    setOrientation(VERTICAL);
    // Must come before setText, because createTextView is what assigns referenceText.
    createTextView();
    referenceText.setText(
      "Референтный - лекарственный препарат, который впервые зарегистрирован в Российской Федерации, " +
        "качество, эффективность и безопасность которого доказаны на основании результатов доклинических исследований " +
        "лекарственных средств и клинических исследований " +
        "лекарственных препаратов, проведенных в соответствии с требованиями частей 6 и 7 статьи 18 настоящего Федерального закона."
    );
    addView(referenceText);
    setBackgroundColor(ThemeResolver.getPanelSecondaryColor());
  }

  private void createTextView() {
    referenceText = new TextView(getContext());
    // Title color is read once here; nothing in this class recolors the text later.
    referenceText.setTextColor(ThemeResolver.getTitleColor());
    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    referenceText.setLayoutParams(layoutParams);
    referenceText.setGravity(Gravity.CENTER_VERTICAL);
    referenceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    // Bottom padding is 24dp against 16dp on the other sides, leaving extra room below the last
    // line.
    referenceText.setPadding(Dimens.dp(16),
      Dimens.dp(16), Dimens.dp(16), Dimens.dp(24));
  }

  @Override
  public View getView() {
    return this;
  }
  @Override
  public void setBottomSheetView(BottomSheetView coordinator) {
    this.coordinatorRef = new WeakReference<>(coordinator);
  }

  @Override
  public boolean isCollapsible() {
    return true;
  }

  @Override
  public boolean isFullHeight() {
    return false;
  }

  /**
   * Nothing is released or reset when the sheet hides this view.
   */
  @Override
  public void onHidden() {

  }

  @Override
  public View getTitleView() {
    return null;
  }

  @Override
  public int getMaxChildHeight() {
    // Returns 0 rather than a pixel limit; SearchRowView, by contrast, returns three fifths of the
    // screen height.
    return 0;
  }
}
