/*
 * Drives Launcher through Robolectric as on a fresh install. launch resolves the launcher intent
 * that the manifest declares and brings Launcher to resumed; RSDKTest and Start use it as their
 * way in too. The two tests cover importing Data.rsdk and the Plus question that is asked once.
 * Files come from TestUi.file, which writes only a header and pads to a size, so the header and
 * the length decide whether a file is accepted.
 */
package org.quatetra.rsdkv5;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.quatetra.rsdkv5.TestUi.file;
import static org.quatetra.rsdkv5.TestUi.idleUntil;
import static org.quatetra.rsdkv5.TestUi.pick;
import static org.quatetra.rsdkv5.TestUi.view;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  private final Context app = RuntimeEnvironment.getApplication();

  /** Starts the activity that the manifest's launcher intent names. */
  static Launcher launch(Context app) {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // Fails if the manifest's launcher entry points anywhere other than Launcher.
    assertEquals(Launcher.class.getName(), intent.getComponent().getClassName());
    // setup takes the activity through create, start and resume and makes it visible.
    return Robolectric.buildActivity(Launcher.class, intent).setup().get();
  }

  @Test
  public void importRefusesOtherFilesAndCopiesDataRsdkWithProgress() throws Exception {
    // An existing file that still leaves Locate on offer; its bytes are kept to check that a
    // refused pick leaves it untouched.
    File data = file(Prefs.dataFile(app), "RSDKv5 old", 100);
    byte[] old = Files.readAllBytes(data.toPath());
    Launcher launcher = launch(app);

    view(launcher, "Locate Data.rsdk").performClick();
    // A 3000-byte file starting with PK is refused, and the status text says so.
    pick(launcher, file(new File(app.getCacheDir(), "other.bin"), "PK", 3000));
    idleUntil(() -> view(launcher, "That file is not an RSDKv5 Data.rsdk.") != null);
    assertArrayEquals(old, Files.readAllBytes(data.toPath()));
    TextView status = view(launcher, "That file is not an RSDKv5 Data.rsdk.");

    view(launcher, "Locate Data.rsdk").performClick();
    // 3 << 20 is 3,145,728 bytes with the RSDKv5 header; once it is copied, the status shows 100%
    // and the data file has the full length.
    pick(launcher, file(new File(app.getCacheDir(), "Data.rsdk"), "RSDKv5", 3 << 20));
    idleUntil(() -> ShadowDialog.getLatestDialog() != null); // the Plus question follows
    assertEquals("Copying Data.rsdk… 100%", status.getText().toString());
    assertEquals(3 << 20, data.length());
    assertTrue(Prefs.hasData(app));
  }

  @Test
  public void asksAboutPlusOnceThenStartsTheGame() throws Exception {
    // Just over 1 MiB ((1 << 20) + 1 bytes) with the right header counts as data in place: Locate
    // is absent and the Plus dialog opens before any activity starts.
    file(Prefs.dataFile(app), "RSDKv5", (1 << 20) + 1);
    Launcher first = launch(app);
    assertNull(view(first, "Locate Data.rsdk"));
    AlertDialog plus = (AlertDialog) ShadowDialog.getLatestDialog();
    assertNull(shadowOf(first).getNextStartedActivity());

    plus.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    shadowOf(getMainLooper()).idle();
    // The default here is true, so false proves that "no" was stored rather than left unset.
    assertFalse(Prefs.get(app).getBoolean("plus", true));
    assertEquals(RSDK.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
    assertTrue(first.isFinishing());

    Launcher second = launch(app);
    // The second launch finds the answer stored, so the count of shown dialogs stays at one and
    // the game starts straight away.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertEquals(RSDK.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    assertTrue(second.isFinishing());
  }
}
