/*
 * Walks the app's first screens as a user would and leaves output to look at rather than
 * assertions. It launches Launcher, imports a data file through the picker if one is given,
 * answers the Plus dialog and, once the game activity is started, builds it and lets the clock run
 * so that its picture shows. Each stop goes through show, which prints the visible texts in tree
 * order and saves a PNG of the whole window. Without start.data or start.plus the walk stops at
 * the first screen that would need them.
 */
package org.quatetra.rsdkv5;

import static android.os.Looper.getMainLooper;
import static org.quatetra.rsdkv5.TestUi.idleUntil;
import static org.quatetra.rsdkv5.TestUi.pick;
import static org.quatetra.rsdkv5.TestUi.view;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): starts the app in Robolectric through the manifest's launcher
 * intent, prints the texts that each screen shows and writes it to target/start-*.png.
 * -Dstart.data=FILE answers the document picker with FILE; -Dstart.plus=yes|no answers the Plus
 * question; a started game is shown too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

  @Test
  public void start() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    Launcher launcher = LauncherTest.launch(app);
    String data = System.getProperty("start.data");
    // The import is tried only when a file is given and the launcher still offers Locate; with
    // Data.rsdk already in place it just shows the launcher.
    if (data != null && view(launcher, "Locate Data.rsdk") != null) {
      show("launcher", launcher.getWindow().getDecorView());
      view(launcher, "Locate Data.rsdk").performClick();
      pick(launcher, new File(data));
      // The import counts as finished once Locate is enabled again or a dialog has appeared,
      // whichever comes first.
      idleUntil(() -> view(launcher, "Locate Data.rsdk").isEnabled() || ShadowDialog.getLatestDialog() != null);
      show("import", launcher.getWindow().getDecorView());
    } else {
      show("launcher", launcher.getWindow().getDecorView());
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    // No dialog means no Plus question was asked, so there is nothing more to show.
    if (dialog == null) return;
    show("plus", dialog.getWindow().getDecorView());
    String plus = System.getProperty("start.plus");
    // Any value other than yes answers no.
    if (plus == null) return;
    ((AlertDialog) dialog).getButton(plus.equals("yes")
        ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    // Runs the click's follow-up work on the main looper, which is where the launcher starts the
    // game.
    shadowOf(getMainLooper()).idle();

    Intent next = shadowOf(launcher).getNextStartedActivity();
    // The launcher's started intent is replayed into a real RSDK so that the game screen can be
    // captured.
    Activity game = Robolectric.buildActivity(RSDK.class, next).setup().get();
    // The backdrop fades in from black over the first few seconds.
    shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
    show("game", game.getWindow().getDecorView());
  }

  private static void show(String name, View screen) throws Exception {
    System.out.println("== " + name + " ==");
    print(screen);
    // The screen must already be laid out, because createBitmap refuses a width or height of 0.
    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(shot));
    // The path is relative to the working directory, and each run overwrites the picture of the
    // same name.
    File png = new File("target/start-" + name + ".png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("(picture: " + png.getPath() + ")");
  }

  private static void print(View v) {
    // Views that are not visible are skipped along with everything under them, so only what the
    // screen shows gets printed.
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof TextView && ((TextView) v).length() > 0)
      System.out.println(((TextView) v).getText());
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
  }
}
