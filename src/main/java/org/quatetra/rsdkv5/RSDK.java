/*
 * Runs the native engine inside one activity. onCreate fixes orientation, zoom lines and layout,
 * starts the engine, then applySettings pushes the settings that may change while it runs.
 * onRestart, on the way back from Settings, applies the zoom again, reloads the engine's settings
 * and calls applySettings once more. GameView's onDraw pulls one shown frame per display refresh
 * through nativeFrame into an int buffer, scales it over the view and schedules itself again. The
 * touch controls forward press and release to nativeButton and nativeSpeed, while Map and Settings
 * are plain taps. The map is an overlay added to root and tracked in map, so only one exists at a
 * time.
 */
package org.quatetra.rsdkv5;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.Consumer;

/**
 * The game screen: hosts the native engine's picture with touch controls, and opens the stage map
 * and the settings.
 */
public class RSDK extends AppCompatActivity {

  static {
    // Runs when the class loads, so the library is in place before any native method below is
    // called, including by tests that call them directly.
    System.loadLibrary("RSDKv5");
  }

  // Engine buttons, as nativeButton numbers them.
  static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3, BUTTON_A = 4, BUTTON_B = 5, START = 6;

  /**
   * Called once per onCreate with the game folder's absolute path; classicMenus is passed only
   * here, so a change to it waits for the next start.
   */
  static native void nativeStart(String gameDir, boolean classicMenus);

  /** Reads Settings.ini again (pixHeight after a zoom change). */
  static native void nativeReloadSettings();

  static native void nativeLooseCamera(boolean on);

  /**
   * button is one of UP to START above; down is true on a press and false on release or cancel.
   */
  static native void nativeButton(int button, boolean down);

  /** Engine frames run for each frame shown: 1, or the fast-forward speed. */
  static native void nativeSpeed(int speed);

  /** Runs the engine for one shown frame and draws it into w by h pixels; returns frames run. */
  static native int nativeFrame(int[] pixels, int w, int h);

  static native boolean nativeMapPause(boolean pause);

  static native String nativeMapInfo();

  /**
   * Fills the array in place; RSDKTest reads index 2 as 1 while the player faces left and 0 while
   * it faces right.
   */
  static native void nativeMapPlayer(int[] xyFlipValid);

  static native boolean nativeMapSprite(int slot, int[] pixels, int[] meta);

  static native void nativeMapRender(int layer, int x, int y, int w, int h, int level, int[] pixels);

  static native void nativeMapBackdrop(int x, int y, int w, int h, int[] pixels);

  /**
   * Read only in onCreate, so it holds for the life of the activity; layout, onMeasure and
   * applySettings all depend on it.
   */
  private boolean portrait;
  /**
   * Rows the engine draws; refreshed in onRestart, so the next onDraw sizes its frame to the new
   * count.
   */
  private int lines;
  private FrameLayout root;
  private FrameLayout controls;
  /**
   * Set only in portrait and null in landscape, hence the null checks wherever it is used.
   */
  private IntroBackdrop backdrop;
  /**
   * Non-null while the map overlay is open; the overlay's close callback sets it back to null.
   */
  private MapOverlayView map;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Orientation, Plus and classic menus are read once here; Settings says they need a restart.
    Prefs.applyZoom(this);
    lines = Prefs.zoomLines(Prefs.zoom(this));
    portrait = Prefs.portrait(this);
    setRequestedOrientation(portrait
        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

    root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    GameView game = new GameView(this);
    controls = buildControls();
    // Portrait stacks the game over the controls, which take whatever height is left through a 0
    // height with weight 1. Landscape puts both straight into root, and the controls cover the
    // game because they are added last.
    if (portrait) {
      backdrop = new IntroBackdrop(Prefs.introBackdrop(this));
      root.setBackground(backdrop);
      LinearLayout column = new LinearLayout(this);
      column.setOrientation(LinearLayout.VERTICAL);
      column.addView(game);
      column.addView(controls, new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
      root.addView(column);
    } else {
      root.addView(game);
      root.addView(controls);
    }
    setContentView(root);

    // The engine starts only after the views exist; from then on, each GameView draw asks it for a
    // frame.
    nativeStart(Prefs.gameDir(this).getAbsolutePath(), Prefs.classicMenus(this));
    if (backdrop != null) backdrop.startFade();
    applySettings();
  }

  /** Back from Settings: the settings that apply at once take effect. */
  @Override
  protected void onRestart() {
    super.onRestart();
    // The zoom is applied before the engine reloads its settings, and lines is read again, so
    // GameView rebuilds its bitmap at the next draw.
    Prefs.applyZoom(this);
    lines = Prefs.zoomLines(Prefs.zoom(this));
    nativeReloadSettings();
    applySettings();
  }

  private void applySettings() {
    nativeLooseCamera(Prefs.looseCamera(this));
    if (backdrop != null) backdrop.setStyle(Prefs.introBackdrop(this));
    // 0 clears all three flags, so turning fullscreen off shows the system bars again on return
    // from Settings.
    getWindow().getDecorView().setSystemUiVisibility(Prefs.fullscreen(this)
        ? View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        : 0);
    // In portrait the controls sit below the game, fully opaque.
    controls.setAlpha(portrait ? 1f : Prefs.overlayOpacity(this) / 100f);
  }

  private int dp(float v) {
    // The cast truncates: 60 dp at density 2.625 is 157.5 and becomes 157 pixels.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  /** D-pad at the bottom left, action buttons at the bottom right, the rest along the top. */
  private FrameLayout buildControls() {
    FrameLayout box = new FrameLayout(this);

    LinearLayout top = new LinearLayout(this);
    top.addView(control("Start", down -> nativeButton(START, down)));
    // While held, the engine runs ffSpeed frames per shown frame; on release it goes back to 1.
    top.addView(control(">>", down -> nativeSpeed(down ? Prefs.ffSpeed(this) : 1)));
    top.addView(tap("Map", v -> openMap()));
    top.addView(tap("Settings", v -> startActivity(new Intent(this, SettingsActivity.class))));
    box.addView(top, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.TOP | Gravity.CENTER_HORIZONTAL));

    GridLayout pad = new GridLayout(this);
    // Three columns, with each arrow in the middle cell of one edge, for example Left at row 1,
    // column 0; the corners and the centre stay empty.
    pad.setColumnCount(3);
    pad.addView(control("Up", down -> nativeButton(UP, down)), cell(0, 1));
    pad.addView(control("Left", down -> nativeButton(LEFT, down)), cell(1, 0));
    pad.addView(control("Right", down -> nativeButton(RIGHT, down)), cell(1, 2));
    pad.addView(control("Down", down -> nativeButton(DOWN, down)), cell(2, 1));
    box.addView(pad, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.START));

    LinearLayout actions = new LinearLayout(this);
    actions.addView(control("B", down -> nativeButton(BUTTON_B, down)));
    actions.addView(control("A", down -> nativeButton(BUTTON_A, down)));
    box.addView(actions, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END));
    return box;
  }

  private GridLayout.LayoutParams cell(int row, int column) {
    return new GridLayout.LayoutParams(GridLayout.spec(row), GridLayout.spec(column));
  }

  /** A button that reports being held down and let go, vibrating on each press. */
  private Button control(String word, Consumer<Boolean> held) {
    Button b = new Button(this);
    b.setText(word);
    // Narrower than a plain button, so that the d-pad and a row of four fit a phone's width.
    b.setMinWidth(dp(60));
    b.setMinimumWidth(dp(60));
    b.setOnTouchListener((v, e) -> {
      int action = e.getActionMasked();
      if (action == MotionEvent.ACTION_DOWN) {
        press();
        if (held != null) held.accept(true);
      } else if (held != null
          && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
        held.accept(false);
      }
      // Not consumed, so the button still shows as pressed and clicks.
      return false;
    });
    return b;
  }

  private Button tap(String word, View.OnClickListener click) {
    // With a null callback the button only vibrates on touch, and the click listener acts on
    // release.
    Button b = control(word, null);
    b.setOnClickListener(click);
    return b;
  }

  private void press() {
    // Read on every press, so switching haptics in Settings takes effect without a restart.
    if (Prefs.haptics(this))
      getSystemService(Vibrator.class)
          .vibrate(VibrationEffect.createOneShot(20, VibrationEffect.DEFAULT_AMPLITUDE));
  }

  /** One map at a time, over the whole screen; it pauses the engine until it closes. */
  private void openMap() {
    // A second Map tap while the overlay is open does nothing.
    if (map != null) return;
    // The callback runs when the overlay closes, so the next Map tap can open a new one.
    map = new MapOverlayView(this, () -> map = null);
    root.addView(map);
    // Focus lets key presses, such as back, reach the overlay.
    map.requestFocus();
  }

  /** The engine's picture, scaled to the view: 4:3 in portrait, the whole screen in landscape. */
  private final class GameView extends View {
    private final Rect dst = new Rect();
    private Bitmap frame;
    private int[] pixels;

    GameView(Context c) {
      super(c);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
      super.onMeasure(widthSpec, heightSpec);
      // Only the height changes, to 3/4 of the width: 1080 wide gives 810 high. In landscape the
      // size the parent offers stands.
      if (portrait) setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 3 / 4);
    }

    @Override
    protected void onDraw(Canvas c) {
      // Nothing is drawn before layout gives the view a size, which also keeps the division below
      // from dividing by zero.
      if (getWidth() == 0 || getHeight() == 0) return;
      // The engine draws `lines` rows; the width follows the view's shape.
      int w = lines * getWidth() / getHeight();
      // Reallocated only when the size changes, for example after a zoom change alters lines or
      // when the view changes shape.
      if (frame == null || frame.getWidth() != w || frame.getHeight() != lines) {
        frame = Bitmap.createBitmap(w, lines, Bitmap.Config.ARGB_8888);
        pixels = new int[w * lines];
      }
      // The engine fills w * lines ARGB ints; the count of frames it returns is not used here.
      nativeFrame(pixels, w, lines);
      frame.setPixels(pixels, 0, w, 0, 0, w, lines);
      dst.set(0, 0, getWidth(), getHeight());
      // With a null source rect the whole bitmap is stretched over the view.
      c.drawBitmap(frame, null, dst, null);
      // Asks for another draw at the next display frame, so the engine advances only as long as
      // this view keeps drawing.
      postInvalidateOnAnimation();
    }
  }
}
