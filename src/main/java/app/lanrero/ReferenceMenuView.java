/*
 * Builds a vertical menu of reference books: a toolbar with a centered title, then clickable rows
 * held in the mkb, atx, pharmGroups and homeopathy fields, separated by thin dividers. Each row's
 * click is forwarded to a MenuListener that is read at click time, so it may be null or be
 * replaced later through setListener. In compact mode the atx row is still added but left without
 * text, and the pharmGroups row and two dividers are never created, which is why buildMenu and
 * applyColors null-check those fields. applyColors repaints everything from the current theme.
 */
package app.lanrero;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ru.telrira.drugs.lite.R;

import app.util.ThemeResolver;
import app.notify.AppSettings;
import app.notify.Dimens;

public class ReferenceMenuView extends LinearLayout {
  private View gradientBar;
  private View divider1;
  private View divider2;
  private View divider3;
  private TextView mkbText;
  private TextView atxText;
  private TextView pharmGroupsText;
  private TextView homeopathyText;
  private TextView titleText;
  /**
   * Null means row clicks are ignored.
   */
  private MenuListener listener;

  public ReferenceMenuView(Context context, MenuListener listener) {
    super(context);
    setOrientation(VERTICAL);
    // buildMenu runs before the listener is stored; the click handlers only read the field when a
    // row is tapped, so they still see it.
    buildMenu();
    this.listener = listener;
  }

  private FrameLayout createRowLayout() {
    FrameLayout rowLayout = new FrameLayout(getContext());
    // The 60dp height is a default only: every caller in buildMenu replaces these params with full
    // width and wrap-content height.
    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(60)));
    rowLayout.setBackgroundResource(Dimens.selectableItemBackgroundId);
    rowLayout.setClickable(true);
    return rowLayout;
  }

  private TextView createRowText() {
    TextView textView = new TextView(getContext());
    textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    // The single-argument setTextSize uses sp; buildMenu later sets the same size again with an
    // explicit sp unit. Example: a setting of 16 gives 18sp.
    textView.setTextSize(AppSettings.getTextSize() + 2);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    layoutParams.topMargin = Dimens.dp(16);
    layoutParams.bottomMargin = Dimens.dp(16);
    textView.setLayoutParams(layoutParams);
    textView.setPadding(Dimens.dp(16),
            Dimens.dp(8), Dimens.dp(16), Dimens.dp(8));
    // Multi-line, so longer descriptions and their second line wrap instead of being cut.
    textView.setSingleLine(false);
    return textView;
  }

  private void buildMenu() {
    setClickable(true);

    Toolbar toolbar = new Toolbar(getContext());
    toolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
      Dimens.dp(56)));
    // Toolbar.LayoutParams extends ActionBar.LayoutParams, so this variable can hold it and carry
    // gravity; CENTER_HORIZONTAL centers the title in the toolbar.
    final ActionBar.LayoutParams layoutParams = new Toolbar.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
    titleText = new TextView(getContext());
    titleText.setGravity(Gravity.CENTER_VERTICAL);
    titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
    titleText.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    titleText.setText(R.string.menu_reference_books);
    titleText.setLayoutParams(layoutParams);
    toolbar.addView(titleText);
    addView(toolbar);

    FrameLayout mkbLayout = createRowLayout();
    mkbLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null)
          listener.onMkbClick();
      }
    });
    mkbLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT));
    addView(mkbLayout);

    mkbText = createRowText();
    // Html.fromHtml renders the br as a line break and wraps the second line in a font tag colored
    // with the theme's error color value.
    mkbText.setText(Html.fromHtml("МКБ-10 - Международная классификация болезней 10-го пересмотра." +
      "<br><font color='" + ThemeResolver.getErrorColor() + "'>Версия 2.12 от 16.12.2020.</font>"));
    mkbLayout.addView(mkbText);

    divider1 = new View(getContext());
    // 1dp tall and inset 16dp from the left, so the line starts under the row text rather than at
    // the screen edge.
    final LinearLayout.LayoutParams dividerLayoutParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(1));
    dividerLayoutParams.leftMargin = Dimens.dp(16);
    dividerLayoutParams.gravity = Gravity.BOTTOM;
    divider1.setLayoutParams(dividerLayoutParams);
    addView(divider1);

    gradientBar = new View(getContext());
    LinearLayout.LayoutParams gradientBarParams = new LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(4));
    gradientBar.setLayoutParams(gradientBarParams);
    // Set here and again in applyColors, which replaces it with a fresh drawable holding the
    // current theme color.
    gradientBar.setBackground(getToolbarGradientDrawable());

    // Added to the mkb row's FrameLayout after its text, so the 4dp strip is drawn over the top of
    // that row just under the toolbar; with BOTTOM_TOP the colored end sits at the top and fades
    // to transparent downward.
    mkbLayout.addView(gradientBar);

    final FrameLayout atxLayout = createRowLayout();
    atxLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null)
          listener.onAtxClick();
      }
    });
    atxLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT));
    addView(atxLayout);

    // Compact mode skips the atx text, the pharmGroups row and dividers 2 and 3; atxText,
    // pharmGroupsText, divider2 and divider3 then stay null.
    if (!AppSettings.isCompactMode()) {
      atxText = createRowText();
      atxText.setText(Html.fromHtml("АТХ - Анатомо-терапевтическо-химическая классификация лекарственных средств." +
        "<br><font color='" + ThemeResolver.getErrorColor() + "'>С перечнем лекарственных препаратов.</font>"));
      atxLayout.addView(atxText);

      divider2 = new View(getContext());
      final LinearLayout.LayoutParams dividerLayoutParams2 = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(1));
      dividerLayoutParams2.leftMargin = Dimens.dp(16);
      dividerLayoutParams2.gravity = Gravity.BOTTOM;
      divider2.setLayoutParams(dividerLayoutParams2);
      addView(divider2);

      final FrameLayout pharmGroupsLayout = createRowLayout();
      pharmGroupsLayout.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null)
            listener.onPharmGroupsClick();
        }
      });
      pharmGroupsLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
        LayoutParams.WRAP_CONTENT));
      addView(pharmGroupsLayout);

      pharmGroupsText = createRowText();
      pharmGroupsText.setText(Html.fromHtml("Фармакотерапевтические группы" +
        "." + "<br><font color='" + ThemeResolver.getErrorColor() + "'>С перечнем лекарственных препаратов.</font>"));
      pharmGroupsLayout.addView(pharmGroupsText);

      divider3 = new View(getContext());
      final LinearLayout.LayoutParams dividerLayoutParams3 = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(1));
      dividerLayoutParams3.leftMargin = Dimens.dp(16);
      dividerLayoutParams3.gravity = Gravity.BOTTOM;
      divider3.setLayoutParams(dividerLayoutParams3);
      addView(divider3);
    }

    final FrameLayout homeopathyLayout = createRowLayout();
    homeopathyLayout.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(listener != null)
          listener.onHomeopathyClick();
      }
    });
    homeopathyLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
      LayoutParams.WRAP_CONTENT));
    addView(homeopathyLayout);

    homeopathyText = createRowText();
    // Plain text, with no second colored line, unlike the mkb row.
    homeopathyText.setText("Гомеопатические средства, зарегистрированные в ГРЛС");
    homeopathyLayout.addView(homeopathyText);

    // Colors are applied only after every view exists, since applyColors uses titleText, divider1,
    // mkbText, homeopathyText and gradientBar without null checks.
    applyColors();
    mkbText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
    if (atxText != null) atxText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
    if (pharmGroupsText != null) pharmGroupsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
    homeopathyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize() + 2);
  }

  /**
   * Transparent at the bottom and the theme's secondary text color at the top, read on each call;
   * the same result as GradientFactory.createBottomTopGradient.
   */
  public static GradientDrawable getToolbarGradientDrawable() {
    final int[] colors = new int[2];
    colors[0] = 0x00000000;
    colors[1] = ThemeResolver.getSecondaryTextColor();

    return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
      colors);
  }

  /**
   * Can be called again after construction to repaint from the current theme; optional views left
   * null by compact mode are skipped.
   */
  public void applyColors() {
    titleText.setTextColor(ThemeResolver.getPanelColor());

    divider1.setBackgroundColor(ThemeResolver.getPrimaryColor());
    if (divider2 != null) divider2.setBackgroundColor(ThemeResolver.getPrimaryColor());
    if (divider3 != null) divider3.setBackgroundColor(ThemeResolver.getPrimaryColor());

    mkbText.setTextColor(ThemeResolver.getHighlightColor());
    if (atxText != null) atxText.setTextColor(ThemeResolver.getHighlightColor());
    if (pharmGroupsText != null) pharmGroupsText.setTextColor(ThemeResolver.getHighlightColor());
    homeopathyText.setTextColor(ThemeResolver.getHighlightColor());

    gradientBar.setBackground(getToolbarGradientDrawable());
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  /**
   * Callbacks for the four rows; onAtxClick fires even in compact mode, because the atx row is
   * always added.
   */
  public interface MenuListener {
    void onMkbClick();
    void onAtxClick();
    void onHomeopathyClick();
    void onPharmGroupsClick();
  }

  public void setListener(MenuListener listener) {
    this.listener = listener;
  }
}
