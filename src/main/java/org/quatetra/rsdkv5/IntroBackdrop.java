/*
 * A Drawable that paints one of three procedural backdrops, then lays a black overlay on top whose
 * opacity is 1 - shown. startFade sets shown to 0 and posts a Choreographer frame callback. That
 * callback keeps shown at 0 for FADE_DELAY_MS, raises it linearly to 1 over FADE_MS, and stops
 * reposting at 1. holdBlack cancels the loop and pins the overlay fully black. The two shared
 * Paints and the Path are reused across every draw, so draw resets fill before each style runs.
 * Choreographer.getInstance needs a thread with a Looper, normally the UI thread.
 */
package org.quatetra.rsdkv5;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Choreographer;

/** A procedurally drawn backdrop in one of a few styles; can fade in from black. */
final class IntroBackdrop extends Drawable {

  /**
   * Style ids double as indexes into NAMES; draw treats any unknown id as SKY_AND_SEA.
   */
  static final int SKY_AND_SEA = 0;
  static final int MENU_YELLOW = 1;
  static final int TITLE_BANDS = 2;
  static final String[] NAMES = {"Sky and sea", "Menu yellow", "Title card bands"};

  private static final int YELLOW = Color.rgb(240, 200, 0);
  /** Stay fully black this long before the fade begins. */
  private static final long FADE_DELAY_MS = 2000;
  /**
   * Length of the fade itself, counted after the delay.
   */
  private static final long FADE_MS = 1500;

  /**
   * Used for gradients, solid shapes, dots and the overlay, so its shader must be cleared before
   * each solid fill.
   */
  private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private int style;
  private long fadeStart;
  /**
   * 1 means no overlay and 0 means fully black; it starts at 1, so nothing is hidden until a fade
   * or hold is requested.
   */
  private float shown = 1;

  IntroBackdrop(int style) {
    this.style = style;
    ring.setStyle(Paint.Style.STROKE);
  }

  /** Cover the backdrop completely in black and stop any running fade. */
  void holdBlack() {
    // Cancelling first stops a pending frame from raising shown again.
    Choreographer.getInstance().removeFrameCallback(fadeFrame);
    shown = 0;
    invalidateSelf();
  }

  /** Start from black and fade in after FADE_DELAY_MS. */
  void startFade() {
    // Cancelling first keeps repeated calls from running two loops at once.
    Choreographer.getInstance().removeFrameCallback(fadeFrame);
    fadeStart = SystemClock.uptimeMillis();
    shown = 0;
    invalidateSelf();
    Choreographer.getInstance().postFrameCallback(fadeFrame);
  }

  /** Steps with a Choreographer loop rather than Drawable.scheduleSelf. */
  private final Choreographer.FrameCallback fadeFrame =
      new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
          // Example: 2,750 ms after startFade, t = 750 and shown = 0.5; from 3,500 ms on, shown is
          // 1 and the loop ends.
          long t = SystemClock.uptimeMillis() - fadeStart - FADE_DELAY_MS;
          shown = t <= 0 ? 0 : Math.min(1, t / (float) FADE_MS);
          invalidateSelf();
          if (shown < 1) Choreographer.getInstance().postFrameCallback(this);
        }
      };

  void setStyle(int style) {
    if (this.style == style) return;
    this.style = style;
    invalidateSelf();
  }

  @Override
  public void draw(Canvas canvas) {
    android.graphics.Rect b = getBounds();
    float w = b.width(), h = b.height();
    fill.setShader(null);
    fill.setColor(Color.BLACK);

    switch (style) {
      case TITLE_BANDS: drawBands(canvas, b, w, h); break;
      case MENU_YELLOW: drawMenu(canvas, b, w, h); break;
      default: drawSky(canvas, b, w, h); break;
    }
    // Overlay alpha is (1 - shown) * 255, so shown = 0.5 gives alpha 127.
    if (shown < 1) {
      fill.setShader(null);
      fill.setColor(Color.argb((int) ((1 - shown) * 255), 0, 0, 0));
      canvas.drawRect(b, fill);
    }
  }

  private void drawSky(Canvas canvas, android.graphics.Rect b, float w, float h) {
    // The horizon sits at half height: the sky runs dark blue to light blue down to it, and the
    // sea runs lighter blue to dark below it.
    float hor = b.top + h * 0.5f;
    fill.setShader(
        new LinearGradient(
            0, b.top, 0, hor, Color.rgb(16, 40, 150), Color.rgb(120, 196, 244), Shader.TileMode.CLAMP));
    canvas.drawRect(b.left, b.top, b.right, hor, fill);
    fill.setShader(
        new LinearGradient(
            0, hor, 0, b.bottom, Color.rgb(24, 96, 216), Color.rgb(8, 24, 90), Shader.TileMode.CLAMP));
    canvas.drawRect(b.left, hor, b.right, b.bottom, fill);
    // Cleared so later solid fills are not painted with this gradient.
    fill.setShader(null);
  }

  private void drawMenu(Canvas canvas, android.graphics.Rect b, float w, float h) {
    canvas.drawColor(YELLOW);
    // Sizing by the shorter side keeps the rings in proportion at any aspect ratio.
    float unit = Math.min(w, h);
    // The stroke is 1.8% of unit; ringAt draws each dot with a radius of 2.4 times the stroke.
    ring.setStrokeWidth(unit * 0.018f);
    ringAt(canvas, b.left + w * 0.45f, b.top + h * 0.17f, unit * 0.55f, Color.rgb(150, 166, 184), 0.85f);
    ringAt(canvas, b.left + w * 0.28f, b.top + h * 0.12f, unit * 0.17f, Color.rgb(240, 144, 32), 0.3f);
    ringAt(canvas, b.left + w * 0.55f, b.top + h * 0.86f, unit * 0.52f, Color.rgb(150, 166, 184), 0.1f);
    ringAt(canvas, b.left + w * 0.86f, b.top + h * 0.93f, unit * 0.20f, Color.rgb(240, 144, 32), 0.6f);
  }

  /** A ring with a dot on it: `phase` is the dot's position in turns. */
  private void ringAt(
      Canvas canvas, float cx, float cy, float r, int color, float phase) {
    ring.setColor(color);
    canvas.drawCircle(cx, cy, r, ring);
    // Turns become radians. Since canvas y grows downward, phase 0.25 puts the dot directly below
    // the centre.
    double a = phase * Math.PI * 2;
    fill.setColor(color);
    canvas.drawCircle(
        cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r, ring.getStrokeWidth() * 2.4f, fill);
  }

  private void drawBands(Canvas canvas, android.graphics.Rect b, float w, float h) {
    canvas.drawColor(YELLOW);
    // Repeating stripe blocks; each start offset and width is a fraction of the period.
    int[] colors = {
      Color.rgb(240, 144, 32), Color.rgb(64, 96, 176), Color.rgb(240, 80, 48), Color.rgb(96, 192, 160)
    };
    float[] offset = {0.00f, 0.42f, 0.66f, 0.88f};
    float[] width = {0.34f, 0.18f, 0.14f, 0.07f};
    // One period is 1.3 view widths. Stripe j of period i starts at gap*(i + offset[j]) and is
    // gap*width[j] wide.
    float gap = w * 1.3f;
    float lean = h * 0.8f; // shear so the bands run diagonally
    // Each stripe's bottom edge is shifted right by lean, so periods starting left of the view can
    // still reach it. Example: w = 1000 and h = 500 give gap 1300 and lean 400, so first = -2 and
    // last = 2, which makes 5 periods of 4 stripes each.
    int first = (int) Math.floor(-lean / gap) - 1;
    int last = (int) Math.ceil(w / gap) + 1;
    for (int i = first; i <= last; i++) {
      for (int j = 0; j < colors.length; j++) {
        float left = b.left + gap * i + gap * offset[j];
        float right = left + gap * width[j];
        path.reset();
        path.moveTo(left, b.top);
        path.lineTo(right, b.top);
        path.lineTo(right + lean, b.bottom);
        path.lineTo(left + lean, b.bottom);
        path.close();
        fill.setColor(colors[j]);
        canvas.drawPath(path, fill);
      }
    }
  }

  /**
   * Alpha and colour filters are ignored. Every style paints over its whole area, so the drawable
   * reports itself as opaque.
   */
  @Override
  public void setAlpha(int alpha) {}

  @Override
  public void setColorFilter(ColorFilter cf) {}

  @Override
  public int getOpacity() {
    return PixelFormat.OPAQUE;
  }
}
