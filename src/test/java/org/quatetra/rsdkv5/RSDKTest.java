/*
 * Tests RSDK's layout in both orientations, the Settings.ini it leads to, and how its controls
 * reach the engine. game sets up what Launcher needs to skip both the import and the Plus
 * question, then replays Launcher's started intent into RSDK, so each test starts the game as a
 * user would; other test classes reuse it. Preferences are written before game is called because
 * RSDK reads them in onCreate.
 */
package org.quatetra.rsdkv5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.quatetra.rsdkv5.TestUi.file;
import static org.quatetra.rsdkv5.TestUi.touch;
import static org.quatetra.rsdkv5.TestUi.view;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RSDKTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** The game as Launcher starts it, with Data.rsdk in place and Plus answered. */
  static ActivityController<RSDK> game(Context app) throws Exception {
    // Just over 1 MiB with the RSDKv5 header counts as data in place, as in LauncherTest.
    file(Prefs.dataFile(app), "RSDKv5", (1 << 20) + 1);
    // An answer the test has already stored is kept, so a test can set plus before calling game.
    if (!Prefs.get(app).contains("plus")) Prefs.get(app).edit().putBoolean("plus", true).apply();
    Intent start = shadowOf(LauncherTest.launch(app)).getNextStartedActivity();
    return Robolectric.buildActivity(RSDK.class, start).setup();
  }

  private static int frame() {
    // A 320 by 240 buffer; the result is the number of engine frames run for one shown frame.
    return RSDK.nativeFrame(new int[320 * 240], 320, 240);
  }

  @Test
  public void portraitPutsTheGameAboveTheControlsAfterWritingSettingsIni() throws Exception {
    Prefs.get(app).edit().putInt("zoom", 2).putBoolean("plus", false).apply();
    RSDK game = game(app).get();
    String ini = new String(Files.readAllBytes(Prefs.gameDir(app).toPath().resolve("Settings.ini")));
    // Zoom 2 leads to pixHeight=352, and plus false to plusContent=n.
    assertTrue(ini, ini.contains("pixHeight=352") && ini.contains("plusContent=n"));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, game.getRequestedOrientation());

    // Map sits in the top row, whose parent is the controls box; in both layouts the first child
    // of the controls' parent is the game picture.
    View controls = (View) view(game, "Map").getParent().getParent();
    View picture = ((ViewGroup) controls.getParent()).getChildAt(0);
    assertTrue(picture.getWidth() > 0);
    // Integer 3/4 of the width, as GameView's onMeasure computes it.
    assertEquals(picture.getWidth() * 3 / 4, picture.getHeight());
    // The picture ends exactly where the controls begin, with no overlap.
    assertEquals(picture.getBottom(), controls.getTop());
    assertEquals(1f, controls.getAlpha(), 0);
    // From the controls up through the column to root, which holds the backdrop.
    assertTrue(((View) controls.getParent().getParent()).getBackground() instanceof IntroBackdrop);
  }

  @Test
  public void landscapeLaysTheControlsOverTheGameAtTheSetOpacity() throws Exception {
    Prefs.get(app).edit().putBoolean("portrait", false).putInt("overlayOpacity", 30).apply();
    RSDK game = game(app).get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
    View controls = (View) view(game, "Map").getParent().getParent();
    View picture = ((ViewGroup) controls.getParent()).getChildAt(0);
    // overlayOpacity 30 becomes alpha 0.3.
    assertEquals(0.3f, controls.getAlpha(), 0.001);
    // Both fill root, so in landscape the controls cover the whole picture.
    assertEquals(controls.getWidth(), picture.getWidth());
    assertEquals(controls.getHeight(), picture.getHeight());
  }

  @Test
  public void controlsReachTheEngineAndVibrateOnlyWithHaptics() throws Exception {
    // ffSpeed 4 is the speed that >> sends while it is held.
    Prefs.get(app).edit().putInt("ffSpeed", 4).apply();
    RSDK game = game(app).get();
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    int[] player = new int[4];

    touch(view(game, "Left"), MotionEvent.ACTION_DOWN);
    RSDK.nativeMapPlayer(player);
    assertEquals(1, player[2]); // facing left
    // With haptics left at its default, the press vibrates.
    assertTrue(shadowOf(vibrator).isVibrating());
    touch(view(game, "Left"), MotionEvent.ACTION_UP);

    // Haptics is read on every press, so turning it off applies at once; the vibration is
    // cancelled first so the check below sees only what the next press does.
    Prefs.get(app).edit().putBoolean("haptics", false).apply();
    vibrator.cancel();
    touch(view(game, "Right"), MotionEvent.ACTION_DOWN);
    RSDK.nativeMapPlayer(player);
    assertEquals(0, player[2]);
    assertFalse(shadowOf(vibrator).isVibrating());

    touch(view(game, ">>"), MotionEvent.ACTION_DOWN);
    // Four engine frames per shown frame while >> is held, and one after it is let go.
    assertEquals(4, frame());
    touch(view(game, ">>"), MotionEvent.ACTION_UP);
    assertEquals(1, frame());
  }
}
