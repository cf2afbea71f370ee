/*
 * Checks the map overlay in a running game. Opening it pauses the engine, it draws the stage's
 * sprites, the Enemies filter hides them, and back first closes an inner panel and then the
 * overlay, after which frames run again. Native graphics mode is needed so that pixels can be read
 * back from a drawing.
 */
package org.quatetra.rsdkv5;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quatetra.rsdkv5.TestUi.click;
import static org.quatetra.rsdkv5.TestUi.idleUntil;
import static org.quatetra.rsdkv5.TestUi.view;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapOverlayViewTest {

  /** Pixels of the enemy sprite that the stage places beside the player. */
  private static int enemyPixels(View map) {
    // Draws the view in software and counts the pixels that are exactly opaque 0xFFE03030; any
    // other colour counts for nothing.
    Bitmap shot = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
    map.draw(new Canvas(shot));
    int n = 0;
    for (int y = 0; y < shot.getHeight(); y++)
      for (int x = 0; x < shot.getWidth(); x++) if (shot.getPixel(x, y) == 0xFFE03030) n++;
    return n;
  }

  private static void back(RSDK game) {
    // A whole key press, down then up, followed by idling the looper so that whatever the press
    // posted has run.
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    shadowOf(getMainLooper()).idle();
  }

  @Test
  public void mapSumsUpTheStageFiltersGroupsAndClosesOnBack() throws Exception {
    RSDK game = RSDKTest.game(RuntimeEnvironment.getApplication()).get();
    click(game, "Map");
    String summary = "2 special rings · 5 breakables";
    idleUntil(() -> view(game, summary) != null);
    // The summary text sits directly in the overlay view, so its parent is the overlay.
    View map = (View) view(game, summary).getParent();
    // nativeFrame returns the frames run, and 0 means the engine is paused while the map is open.
    assertEquals(0, RSDK.nativeFrame(new int[4], 2, 2)); // paused

    // Advances the clock by 50 ms so that posted work can run before the sprites are counted.
    shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    assertTrue(enemyPixels(map) > 0);
    click(game, "☰");
    click(game, "Enemies");
    assertEquals(0, enemyPixels(map));

    assertNotNull(view(game, "Find me"));
    // The first back only closes the panel holding "Find me", and the map stays attached.
    back(game);
    assertNull(view(game, "Find me"));
    assertTrue(map.isAttachedToWindow());
    back(game);
    idleUntil(() -> !map.isAttachedToWindow());
    // Once the overlay is closed the engine runs one frame per shown frame again.
    assertEquals(1, RSDK.nativeFrame(new int[4], 2, 2));
  }
}
