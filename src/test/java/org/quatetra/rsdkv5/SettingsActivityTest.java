/*
 * Tests SettingsActivity against the stored preferences and a running game. A zoom change reaches
 * Settings.ini only when the game passes through onRestart. The restart note shows only while a
 * setting that is read at start differs. Replacing Data.rsdk checks the header before anything is
 * overwritten. settings builds a resumed activity from the intent the game sent, or from none.
 */
package org.quatetra.rsdkv5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quatetra.rsdkv5.TestUi.click;
import static org.quatetra.rsdkv5.TestUi.file;
import static org.quatetra.rsdkv5.TestUi.idleUntil;
import static org.quatetra.rsdkv5.TestUi.pick;
import static org.quatetra.rsdkv5.TestUi.view;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.RadioButton;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
  private final Context app = RuntimeEnvironment.getApplication();

  private SettingsActivity settings(Intent intent) {
    return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
  }

  @Test
  public void aChangeIsStoredShownAgainAndAppliedByTheGameOnReturn() throws Exception {
    ActivityController<RSDK> game = RSDKTest.game(app);
    click(game.get(), "Settings");
    Intent opened = shadowOf(game.get()).getNextStartedActivity();
    assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
    // The game is paused and stopped as it would be when Settings covers it, so that restart()
    // below runs onRestart.
    game.pause().stop();

    SettingsActivity settings = settings(opened);
    click(settings, "Zoom 1 (a bit further out)");
    assertEquals(1, Prefs.zoom(app));
    click(settings, "Back to game");
    assertTrue(settings.isFinishing());
    // Restart and resume take the game through onRestart, which applies the new zoom: zoom 1 gives
    // pixHeight=288, where zoom 2 gives 352 in RSDKTest.
    game.restart().resume();
    String ini = new String(Files.readAllBytes(Prefs.gameDir(app).toPath().resolve("Settings.ini")));
    assertTrue(ini, ini.contains("pixHeight=288"));

    // A freshly built SettingsActivity shows the stored choice as checked.
    assertTrue(((RadioButton) view(settings(opened), "Zoom 1 (a bit further out)")).isChecked());
  }

  @Test
  public void restartNoteShowsOnlyWhileARestartSettingDiffers() {
    SettingsActivity settings = settings(null);
    // Views that are gone are not found.
    assertNull(view(settings, "Restart now"));
    // Choosing landscape shows the note and choosing portrait again hides it, so the note follows
    // a difference and not merely a click.
    click(settings, "Landscape — full screen, controls on top");
    assertNotNull(view(settings, "Restart now"));
    click(settings, "Portrait — 4:3 game on top, controls below");
    assertNull(view(settings, "Restart now"));
    String classic = "Classic menus (the original menus driven by the controls,"
        + " instead of the full screen touch menus; portrait only)";
    // Checking classic menus shows the note, and unchecking it hides it again.
    click(settings, classic);
    assertNotNull(view(settings, "Restart now"));
    click(settings, classic);
    assertNull(view(settings, "Restart now"));
  }

  @Test
  public void replacingDataRefusesOtherFilesAndKeepsTheOld() throws Exception {
    File data = file(Prefs.dataFile(app), "RSDKv5", 2 << 20);
    byte[] old = Files.readAllBytes(data.toPath());
    SettingsActivity settings = settings(null);

    click(settings, "Replace Data.rsdk…");
    // A file with an RSDKv4 header is refused, and the old data is left byte for byte.
    pick(settings, file(new File(app.getCacheDir(), "other.bin"), "RSDKv4", 3000));
    idleUntil(() -> view(settings, "That file is not an RSDKv5 Data.rsdk.") != null);
    assertArrayEquals(old, Files.readAllBytes(data.toPath()));

    click(settings, "Replace Data.rsdk…");
    // 3 << 20 bytes is reported as 3 MB in the confirmation text.
    pick(settings, file(new File(app.getCacheDir(), "Data.rsdk"), "RSDKv5", 3 << 20));
    idleUntil(() -> view(settings, "Data.rsdk: 3 MB — restart the app to use it.") != null);
    assertEquals(3 << 20, data.length());
  }
}
