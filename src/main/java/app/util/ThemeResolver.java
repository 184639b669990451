/*
 * Maps the shared theme id in Dimens.theme to ARGB color ints and drawable resource ids. Each
 * getter reads the id at call time, so results follow a theme change without any reset. An id with
 * no matching case falls through to the last return or to the default branch. The methods ending
 * in For take the id as an argument, letting a caller resolve colors for a theme other than the
 * current one; several getters simply pass Dimens.theme to them.
 */
package app.util;

import app.notify.Dimens;
import ru.telrira.drugs.lite.R;

// Colors and drawables for the current theme id (Dimens.theme); 2 is the dark theme.
public class ThemeResolver {

  /**
   * Differs from panelColorFor for themes 1 and 2, so getPanelColor and getPanelSecondaryColor are
   * not interchangeable; theme 3 and the default match.
   */
  public static int getPanelColor() {

    switch (Dimens.theme) {
      case 1: return 0xff3c4043;
      case 2: return 0xd9ffffff;
      case 3: return 0xffffdbcf;
      default: return 0xfffafafa;
    }
  }

  public static int getPanelSecondaryColor() {
    return panelColorFor(Dimens.theme);
  }

  public static int getBackgroundColor() {
    return backgroundColorFor(Dimens.theme);
  }

  /**
   * Theme 3 shares the default value, and the theme 1 value has an alpha byte of 0x44, so it is
   * largely transparent.
   */
  public static int getPrimaryColor() {

    switch (Dimens.theme) {
      case 1: return 0x44263238;
      case 2: return 0xff494949;
      default: return 0xffeeeeee;
    }
  }

  public static int getAccentColor() {
    return accentColorFor(Dimens.theme);
  }

  /**
   * Only theme 2 has a case; every other id, including unknown ones, leaves the switch and gets
   * the light drawable.
   */
  public static int getAddIconRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.vector_add_accent_dark_24dp;
    }
    return R.drawable.vector_add_accent_light_24dp;
  }

  /**
   * Themes 2 and 3 share one lite drawable, and only ids outside 1 to 3 reach the non-lite
   * fallback.
   */
  public static int getBackIconRes() {

    switch (Dimens.theme) {
      case 1: return R.drawable.vector_arrow_back_accent_light_24dp_lite;
      case 2:
      case 3: return R.drawable.vector_arrow_back_accent_dark_24dp_lite;
    }
    return R.drawable.vector_arrow_back_accent_dark_24dp;
  }

  public static int getArrowDownIconRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.vector_arrow_down_accent_dark_24dp;
    }

    return R.drawable.vector_arrow_down_accent_light_24dp;
  }

  public static int getArrowUpIconRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.vector_arrow_up_accent_dark_24dp;
    }

    return R.drawable.vector_arrow_up_accent_light_24dp;
  }

  /**
   * Only themes 1 and 2 look at the secondary flag; every other id returns one color whatever the
   * flag.
   */
  public static int getTextColor(boolean secondary) {
    switch (Dimens.theme) {
      case 1: return secondary ? 0xff1a73e8 : 0xff6f6f6f;
      case 2: return secondary ? 0xd9ffffff : 0xff767476;
    }

    return 0xfe3c4043;
  }

  public static int getDeleteIconRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.vector_outline_delete_dark_24px;
    }

    return R.drawable.vector_outline_delete_light_24px;
  }

  public static int getEditIconRes() {
    switch (Dimens.theme) {
      case 2: return R.drawable.vector_outline_edit_dark_24px;
    }
    return R.drawable.vector_outline_edit_light_24px;
  }

  public static int getHintColor() {

    switch (Dimens.theme) {
      case 1: return 0xff43a047;
      case 2: return 0xff388e3c;
    }

    return 0xff4caf50;
  }

  /**
   * Cases 1 and 3 return the same drawable as the fallback, so only theme 2 changes the result.
   */
  public static int getLockIconRes() {

    switch (Dimens.theme) {
      case 1: return R.drawable.vector_lock_accent_light_24px;
      case 2: return R.drawable.vector_lock_accent_dark_24px;
      case 3: return R.drawable.vector_lock_accent_light_24px;
    }

    return R.drawable.vector_lock_accent_light_24px;
  }

  public static int getMoreIconRes() {
    switch (Dimens.theme) {
      case 2: return R.drawable.vector_more_vert_dark_24dp;
    }

    return R.drawable.vector_more_vert_light_24dp;
  }

  public static int getArrowRightIconRes() {

    int theme = Dimens.theme;
    // Ids 1 to 3 return lite drawables from the switch; any other id reaches the final expression.
    switch (theme) {
      case 1: return R.drawable.vector_arrow_right_accent_light_24px_lite;
      case 2: return R.drawable.vector_arrow_right_accent_dark_24px_lite;
      case 3: return R.drawable.vector_arrow_right_accent_light_24px_lite;
    }

    return theme == 2 ? R.drawable.vector_arrow_right_accent_dark_24px : R.drawable.vector_arrow_right_accent_light_24px;
  }

  // The green of drug counts, ATC codes with drugs and notes; no caller marks an error with it.
  public static int getErrorColor() {
    return 0xff388e3c;
  }

  /**
   * Only theme 1 has its own value; all other ids share the fallback.
   */
  public static int getDividerLineColor() {

    switch (Dimens.theme) {
      case 1: return 0xffe53935;
    }

    return 0xffb00020;
  }

  public static int getRemoveIconRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.vector_remove_accent_dark_24dp;
    }

    return R.drawable.vector_remove_accent_light_24dp;
  }

  public static int getSearchBackgroundRes() {

    switch (Dimens.theme) {
      case 2: return R.drawable.search_background_theme_dark;
      default: return R.drawable.search_background;
    }
  }

  public static int getSelectionColor() {

    switch (Dimens.theme) {
      case 2: return 0xb3ffffff;
    }

    return 0xfe3c4043;
  }

  public static int getSecondaryTextColor() {
    return secondaryTextColorFor(Dimens.theme);
  }

  public static int getHighlightColor() {
    return highlightColorFor(Dimens.theme);
  }

  public static int getTitleColor() {
    return titleColorFor(Dimens.theme);
  }

  public static int getCloseIconRes() {
    switch (Dimens.theme) {
      case 2: return R.drawable.vector_close_dark_24dp;
    }

    return R.drawable.vector_close_light_24dp;
  }

  /**
   * Theme 1 has no case here and gets the default.
   */
  public static int panelColorFor(int theme) {

    switch (theme) {
      case 2: return 0xff202124;
      case 3: return 0xffffdbcf;
    }

    return 0xfffafafa;
  }

  /**
   * Themes 1 to 3 each have their own accent, and any other id gets the default.
   */
  public static int accentColorFor(int theme) {

    switch (theme) {
      case 1: return 0xff1a73e8;
      case 2: return 0xff82a8e7;
      case 3: return 0xff6c214e;
    }

    return 0xff16bbc1;
  }

  /**
   * Uses the same color channels as panelColorFor for theme 2, theme 3 and the default, but with
   * alpha 0xee instead of 0xff, so the background is slightly translucent.
   */
  public static int backgroundColorFor(int theme) {

    switch (theme) {
      case 2: return 0xee202124;
      case 3: return 0xeeffdbcf;
    }

    return 0xeefafafa;
  }

  /**
   * Distinguishes only theme 2; every other id returns the fallback.
   */
  public static int highlightColorFor(int theme) {

    switch (theme) {
      case 2: return 0xd9ffffff;
    }

    return 0xf2000000;
  }

  /**
   * Themes 1 and 2 have their own values, while theme 3 shares the default with unknown ids.
   */
  public static int titleColorFor(int theme) {

    switch (theme) {
      case 1: return 0x8a000000;
      case 2: return 0xb3ffffff;
    }

    return 0xf2000000;
  }

  /**
   * Themes 2 and 3 have their own values, and all remaining ids share the default.
   */
  public static int secondaryTextColorFor(int theme) {

    switch (theme) {
      case 2: return 0xff201e20;
      case 3: return 0xffeeeeee;
    }

    return 0xffe2e2e2;
  }

}
