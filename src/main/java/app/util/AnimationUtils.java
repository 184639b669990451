/*
 * Provides two horizontal slide animations for a view, one back to its resting position and one
 * off the right edge of the screen, sharing one easing curve and duration per direction. Both read
 * and reset the view's own ViewPropertyAnimator, so calling one while the other runs takes over
 * that animation.
 */
package app.util;

import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;

import androidx.core.view.animation.PathInterpolatorCompat;

import app.notify.Dimens;

public class AnimationUtils {

  /**
   * Each curve is a cubic Bezier whose two control points are passed to PathInterpolatorCompat.
   */
  public static final Interpolator decelerateInterpolator  = PathInterpolatorCompat.create(0f, 0f, 0.2f, 1f);
  public static final Interpolator accelerateInterpolator  = PathInterpolatorCompat.create(0.4f, 0f, 1f, 1f);

  /**
   * Durations are in milliseconds; they are mutable statics, so a change affects every later call.
   */
  public static long enterDuration = 250;
  public static long exitDuration  = 200;

  public static void slideIn(View view, AnimatorListenerAdapter listener) {

    // Skipped when the view already rests at zero, so the listener is not called in that case.
    if (view.getTranslationX() != 0) {
      ViewPropertyAnimator animator = view.animate();
      animator.cancel();
      view.clearAnimation();
      animator.setInterpolator(decelerateInterpolator).setListener(listener).translationX(0);
      animator.setDuration(enterDuration);
      animator.start();
    }
  }

  public static void slideOut(View view, AnimatorListenerAdapter listener) {

    if (view.getTranslationX() == 0) {

      ViewPropertyAnimator animator = view.animate();
      // The translation is zero here, so getX() is the left edge. For example, screenWidth 1080
      // and x 40 give 1040, which puts the left edge at the screen's right edge.
      float translationX = Dimens.screenWidth - view.getX();
      animator.cancel();
      view.clearAnimation();
      animator.setInterpolator(accelerateInterpolator).setListener(listener).translationX(translationX);
      animator.setDuration(exitDuration);
      animator.start();
    }
  }
}
