/*
 * Draws a circular ring as a view background: a sweep gradient fills a full circle, and an inner
 * circle in the fill colour covers all of it except a band ringThickness wide at the edge. start
 * runs an endless one-second linear animator from 0 to 360 degrees whose updates store the angle
 * and invalidate. draw rotates the canvas by that angle so the gradient appears to spin; stop
 * cancels the animator and returns to angle 0.
 */
package com.ixlerel.ff_service_plugin;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * 旋转环 Drawable：用 SweepGradient + 内层圆做出"硬币"视觉。
 * <p>
 * 渐变色是边缘色 → 中间色 → 边缘色，内层圆覆盖中心，只露出外环，看起来像边框在转。
 * <p>
 * 用法：作为悬浮窗根视图的背景。{@link #start()} 开始旋转；{@link #stop()} 复位。
 */
public class RotatingRingDrawable extends Drawable {

  /** 一圈旋转耗时毫秒数。 */
  private static final long ROTATE_DURATION_MILLIS = 1_000L;

  private final int ringEdgeColor;
  private final int ringMidColor;
  /**
   * Pixel width of the visible band; the inner circle's radius is outerRadius minus this value.
   */
  private final int ringThickness;
  private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private ValueAnimator rotateAnimator;
  /**
   * Current angle in degrees, set by the animator listener and reset to 0 by stop.
   */
  private float rotation;

  public RotatingRingDrawable(
      final int ringEdgeColor,
      final int ringMidColor,
      final int innerColor,
      final int ringThickness) {
    this.ringEdgeColor = ringEdgeColor;
    this.ringMidColor = ringMidColor;
    this.ringThickness = ringThickness;
    innerPaint.setColor(innerColor);
  }

  /** 开始旋转；如果已经在转，忽略。 */
  public void start() {
    // isRotating also checks isRunning, so an animator that exists but has ended is replaced by a
    // new one.
    if (isRotating()) {
      return;
    }
    rotateAnimator = ValueAnimator.ofFloat(0f, 360f);
    rotateAnimator.setDuration(ROTATE_DURATION_MILLIS);
    rotateAnimator.setInterpolator(new LinearInterpolator());
    rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
    rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
    rotateAnimator.addUpdateListener(
        animation -> {
          rotation = (float) animation.getAnimatedValue();
          invalidateSelf();
        });
    rotateAnimator.start();
  }

  /** 停止旋转；画面重置为静态外环。 */
  public void stop() {
    if (rotateAnimator != null) {
      rotateAnimator.cancel();
      rotateAnimator = null;
    }
    rotation = 0f;
    invalidateSelf();
  }

  /** 当前是否在旋转。 */
  public boolean isRotating() {
    return rotateAnimator != null && rotateAnimator.isRunning();
  }

  @Override
  protected void onBoundsChange(final Rect bounds) {
    super.onBoundsChange(bounds);
    if (bounds.isEmpty()) {
      return;
    }
    // The edge colour sits at both ends so the gradient meets itself at 0 and 360 degrees without
    // a seam; the shader is rebuilt here because its centre depends on the bounds.
    final int[] colors = new int[] {ringEdgeColor, ringMidColor, ringEdgeColor};
    ringPaint.setShader(
        new SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(), colors, null));
  }

  @Override
  public void draw(final Canvas canvas) {
    final Rect bounds = getBounds();
    if (bounds.isEmpty()) {
      return;
    }
    final float cx = bounds.exactCenterX();
    final float cy = bounds.exactCenterY();
    // The smaller half-size keeps the circle inside non-square bounds; for example 200x160 bounds
    // give a radius of 80.
    final float outerRadius = Math.min(cx, cy);
    // 旋转环：整个画布旋转某个角度即可让 SweepGradient 转动。
    if (rotation != 0f) {
      canvas.save();
      canvas.rotate(rotation, cx, cy);
      canvas.drawCircle(cx, cy, outerRadius, ringPaint);
      canvas.restore();
    } else {
      canvas.drawCircle(cx, cy, outerRadius, ringPaint);
    }
    // 内层白圆，制造"环"的镂空感。
    canvas.drawCircle(cx, cy, outerRadius - ringThickness, innerPaint);
  }

  @Override
  public void setAlpha(final int alpha) {
    ringPaint.setAlpha(alpha);
    innerPaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(final ColorFilter colorFilter) {
    ringPaint.setColorFilter(colorFilter);
    innerPaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // The corners outside the circle are left undrawn, so the drawable is never fully opaque.
    return PixelFormat.TRANSLUCENT;
  }
}
