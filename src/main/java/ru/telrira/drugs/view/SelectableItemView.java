/*
 * Lays out and draws a fixed-height list row by hand: an icon in a tinted circle, an optional
 * check circle at the far left, an ellipsized title child and a bottom divider child. bind stores
 * the text and selection, recolours the icon and circle, and requests layout. onMeasure fixes the
 * height at 64dp. onLayout computes the icon and check rectangles and places both children, moving
 * them right when the checkbox is shown. onDraw paints nothing until a layout pass has happened.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import app.notify.AppSettings;
import app.notify.Dimens;
import app.util.ThemeResolver;
import ru.telrira.drugs.lite.R;

public class SelectableItemView extends MeasuredView {

  private Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private Rect iconBounds = new Rect();
  private Rect checkBounds = new Rect();
  private boolean checked = false;
  private boolean laidOut = false;
  private LinkTextView titleView;
  private boolean selected = false;
  private String titleText = "";
  private boolean hideDivider;
  private View divider;
  private boolean showCheckbox;
  private Drawable folderIcon;
  private Drawable folderIconSelected;
  private Drawable checkedIcon;
  private Drawable uncheckedIcon;

  public SelectableItemView(Context context, boolean showCheckbox) {
    super(context);

    this.showCheckbox = showCheckbox;

    checkedIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_check_circle_24px);
    uncheckedIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_radio_button_unchecked_24px);
    checkedIcon.setColorFilter(ThemeResolver.getAccentColor(), PorterDuff.Mode.SRC_IN);
    uncheckedIcon.setColorFilter(ThemeResolver.getAccentColor(), PorterDuff.Mode.SRC_IN);

    folderIconSelected = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_folder_24px);
    // mutate gives this copy its own drawable state, so the colour filter set on it in bind does
    // not spread to other drawables loaded from the same resource.
    folderIconSelected = folderIconSelected.mutate();

    folderIcon = ContextCompat.getDrawable(getContext(), R.drawable.vector_outline_folder_24px);
    // When Dimens.theme is 2, a lighter grey icon and a darker circle are used. bind reapplies
    // these same values for unselected rows.
    folderIcon.setColorFilter((Dimens.theme == 2 ? 0xffbdbdbd : 0xff757575), PorterDuff.Mode.SRC_IN);
    circlePaint.setColor((Dimens.theme == 2 ? 0xff454545 : 0xffe0e0e0));

    divider = new View(getContext());
    divider.setBackgroundColor(ThemeResolver.getPrimaryColor());
    ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(OffsetLayoutParams.MATCH_PARENT, Dimens.dp(1));
    //оффсет 16+52+12=80
    lp.setMargins(Dimens.dp(80), 0, 0, 0);
    divider.setLayoutParams(lp);

    setBackgroundResource(Dimens.selectableBackground);
    setClickable(true);

    setupTitleView();
  }

  private void setupTitleView() {
    titleView = new LinkTextView(getContext());
    titleView.setTextColor(ThemeResolver.getHighlightColor());
    titleView.setTextSize(AppSettings.getFontSize());
    titleView.setTextSize(AppSettings.getFontSize() + 2);
    titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    ViewGroup.MarginLayoutParams lp = new OffsetLayoutParams(OffsetLayoutParams.WRAP_CONTENT, OffsetLayoutParams.WRAP_CONTENT);
    lp.setMargins(Dimens.dp(0), Dimens.dp(16), Dimens.dp(16), 0);
    titleView.setLayoutParams(lp);
  }

  public void bind(String content, boolean selected, boolean hideDivider) {

    this.titleText = content;
    this.hideDivider = hideDivider;
    this.selected = selected;
    // A selected row draws the separately tinted folder icon on an accent-coloured circle. An
    // unselected row resets both to the grey pair, so a recycled row does not keep the selected
    // colours.
    if (selected) {
      folderIconSelected.setColorFilter(ThemeResolver.getPanelSecondaryColor(), PorterDuff.Mode.SRC_IN);
      circlePaint.setColor(ThemeResolver.getAccentColor());
    } else {
      folderIcon.setColorFilter((Dimens.theme == 2 ? 0xffbdbdbd : 0xff757575), PorterDuff.Mode.SRC_IN);
      circlePaint.setColor((Dimens.theme == 2 ? 0xff454545 : 0xffe0e0e0));
    }
    // The title is ellipsized to the screen width minus 96dp, not to this view's measured width.
    titleView.setEllipsizedText(titleText, Dimens.screenWidth - Dimens.dp(96), TextUtils.TruncateAt.END);
    requestLayout();
  }

  protected boolean isLayoutReady() {
    // laidOut turns true only in an onLayout call whose changed flag is set. Until then, each
    // check asks for layout again and onDraw draws nothing.
    if (!laidOut) {
      requestLayout();
    }
    return laidOut;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!isLayoutReady()) return;

    super.onDraw(canvas);

    int cx = iconBounds.left + iconBounds.width() / 2;
    int cy = iconBounds.top + iconBounds.height() / 2;
    canvas.drawCircle(cx, cy, iconBounds.height() / 2, circlePaint);

    Drawable icon = folderIcon;
    if (selected) {
      icon = folderIconSelected;
    }
    // The icon is drawn as a 24dp square centred in the circle, whatever the size of the circle.
    icon.setBounds(cx - Dimens.dp(12), cy - Dimens.dp(12), cx + Dimens.dp(12), cy + Dimens.dp(12));
    icon.draw(canvas);

    if (showCheckbox) {
      if (checked) {
        checkedIcon.setBounds(checkBounds);
        checkedIcon.draw(canvas);
      } else {
        uncheckedIcon.setBounds(checkBounds);
        uncheckedIcon.draw(canvas);
      }
    }
    drawChild(titleView, canvas);

    if (!hideDivider) {
      drawChild(divider, canvas);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    if (changed) {
      laidOut = true;
    }

    int offset = 0;
    // Showing the checkbox moves the icon right by 18dp, so it starts at 34dp instead of 16dp and
    // ends 52dp later.
    offset += (showCheckbox ? 18 : 0);
    iconBounds.left = Dimens.dp(16) + Dimens.dp(offset);
    iconBounds.top = 0 + Dimens.dp(8);
    iconBounds.right = iconBounds.left + Dimens.dp(52);
    iconBounds.bottom = iconBounds.top + Dimens.dp(48);

    //смещение 16+52+12=80
    offset = 0;
    // The title starts at 80dp, or 96dp when the checkbox is shown. It is centred vertically in a
    // 48dp band from the top using its outer height.
    offset += (showCheckbox ? 16 : 0);
    offset += 80;
    MeasuredView.layoutWithMargins(titleView, Dimens.dp(offset),
      0 + (Dimens.dp(48) - MeasuredView.getOuterHeight(titleView)) / 2);

    offset = 0;
    offset += (showCheckbox ? 18 : 0);
    MeasuredView.layoutWithMargins(divider, Dimens.dp(offset),
      getMeasuredHeight() - MeasuredView.getOuterHeight(divider));

    int x = Dimens.dp(4);
    int y = Dimens.dp(22);
    // The check circle is a 22dp square at x 4dp, spanning y 22dp to 44dp of the 64dp row.
    checkBounds.set(x, y, x + Dimens.dp(22), y + Dimens.dp(22));

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    int maxWidth = getPaddingLeft() + getPaddingRight();
    int fullHeight = 0;
    fullHeight += Dimens.dp(64);

    // The divider is measured as if the padding width and the full 64dp height were already used.
    // The title is measured with nothing used.
    measureChild(divider, widthMeasureSpec, maxWidth, heightMeasureSpec, fullHeight);
    measureChild(titleView, widthMeasureSpec, 0, heightMeasureSpec, 0);

    // The width follows the parent's spec, but the height is always 64dp, whatever
    // heightMeasureSpec asks for.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), fullHeight);
  }

  public void setChecked(boolean checked) {
    // Only repaints, because the check state changes no sizes.
    this.checked = checked;

    invalidate();
  }
}
