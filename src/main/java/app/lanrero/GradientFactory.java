/*
 * Builds two-stop gradient drawables that fade from fully transparent to the theme's secondary
 * text color, one running top to bottom and one bottom to top; the color is read anew on each
 * call.
 */
package app.lanrero;

import android.graphics.drawable.GradientDrawable;

import app.util.ThemeResolver;

public class GradientFactory {
  public static GradientDrawable createTopBottomGradient() {
    final int[] colors = new int[2];
    colors[0] = 0x00000000;
    colors[1] = ThemeResolver.getSecondaryTextColor();
    return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      colors);
  }

  public static GradientDrawable createBottomTopGradient() {
    final int[] colors = new int[2];
    colors[0] = 0x00000000;
    colors[1] = ThemeResolver.getSecondaryTextColor();
    return new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
      colors);
  }
}
