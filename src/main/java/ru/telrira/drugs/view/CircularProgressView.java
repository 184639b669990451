/*
 * Draws a spinning arc stroke, optionally over a full white circle, and keeps it moving by
 * invalidating itself from each visible onDraw. Each frame turns the milliseconds since the last
 * frame into degrees: the start angle advances, and the sweep grows toward the target set by
 * setProgress without passing it. Each redraw is also forwarded to an optional listener.
 */
package ru.telrira.drugs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import app.notify.Dimens;
import app.util.ThemeResolver;

public class CircularProgressView extends View {

  private final Paint progressPaint;
  private final Paint trackPaint;
  private MeasuredView.RedrawListener listener;
  private final static String TAG = CircularProgressView.class.getSimpleName();
  private int trackColor = 0xffeeeeee;
  private final int strokeWidth = Dimens.dp(3);
  private RectF arcBounds;
  private int time = 0;
  private int startAngle = 0;
  private long lastFrameTime = SystemClock.uptimeMillis();
  private boolean drawCircle = false;
  float sweepAngle = 45;
  float targetSweep = 45;
  private boolean indeterminate = false;

  public CircularProgressView(Context context) {
    super(context);

    trackColor = ThemeResolver.getPanelSecondaryColor();
    progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    progressPaint.setStyle(Paint.Style.STROKE);
    progressPaint.setStrokeCap(Paint.Cap.ROUND);
    progressPaint.setStrokeWidth(strokeWidth);
    progressPaint.setColor(trackColor);

    arcBounds = new RectF(0, 0, 0, 0);
    trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    trackPaint.setStyle(Paint.Style.STROKE);
    trackPaint.setStrokeWidth(strokeWidth);
    trackPaint.setColor(Color.WHITE);
  }

  /**
   * Invalidates this view and, when a listener is set, the listener too, so whatever draws this
   * view also repaints.
   */
  private void notifyRedraw() {
    invalidate();
    if (listener != null) {
      listener.invalidate();
    }
  }

  public void resetSweep() {
    sweepAngle = 45;
    targetSweep = 45;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (drawCircle) {
      canvas.drawArc(arcBounds, 0, 360, false, trackPaint);
    }
    if (getVisibility() == View.VISIBLE) {
      // Integer milliseconds, divided by 3 below: a 16 ms frame turns the arc by 5 degrees, and a
      // 2 ms frame turns it by 0.
      time = (int) (SystemClock.uptimeMillis() - lastFrameTime);
      startAngle += time / 3;
      lastFrameTime = SystemClock.uptimeMillis();
      // Only values above 360 wrap, so 365 becomes 5, while exactly 360 is kept.
      if (startAngle > 360) {
        startAngle = startAngle % 360;
      }
      if (targetSweep > sweepAngle) {
        sweepAngle += time / 3;
      }
      // Clamps in the same frame, so a step from 45 by 10 toward a target of 50 ends at 50.
      if (targetSweep < sweepAngle) sweepAngle = targetSweep;

      canvas.drawArc(arcBounds, startAngle, sweepAngle, false, progressPaint);

      // This request for another frame from inside onDraw keeps the animation running while the
      // view is visible.
      notifyRedraw();
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Insets by half the stroke on each side so the stroke stays within the padded area.
    arcBounds.set(getPaddingLeft() + strokeWidth / 2,
      getPaddingTop() + strokeWidth / 2, getMeasuredWidth() - getPaddingRight() - strokeWidth / 2,
      getMeasuredHeight() - getPaddingBottom() - strokeWidth / 2);
  }

  public void setDrawCircle(boolean drawCircle) {
    this.drawCircle = drawCircle;
  }

  public void setIndeterminate(boolean indeterminate) {
    if (this.indeterminate == indeterminate) return;
    if (indeterminate) sweepAngle = 45;
    this.indeterminate = indeterminate;
  }

  public void setListener(MeasuredView.RedrawListener listener) {
    this.listener = listener;
  }

  /**
   * Zero or negative values only repaint and keep the old target. Other values are degrees of
   * sweep with a floor of 45, so 30 gives 45.
   */
  public void setProgress(int progress) {
    if (progress <= 0) {
      invalidate();
      return;
    }
    targetSweep = progress;
    if (targetSweep < 45) targetSweep = 45;
    invalidate();
  }

  public void setProgressColor(int color) {
    progressPaint.setColor(color);
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);

    // Restarts the redraw loop when an indeterminate view becomes visible, because onDraw requests
    // no frames while the view is hidden.
    if (!indeterminate || visibility != VISIBLE) return;
    notifyRedraw();
  }
}
