/*
 * Helpers that let tests act on an activity through the text a user sees: view and click find and
 * press a view, touch sends a raw event, pick answers the last picker request, file makes data
 * files, and idleUntil waits for other threads. Work posted to the main thread advances only when
 * these helpers idle the looper.
 */
package org.quatetra.rsdkv5;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Finds views by their text, answers the document picker and waits for other threads. */
final class TestUi {
  private TestUi() {}

  /** The view in the activity's window whose whole text is `text`, or null. */
  static TextView view(Activity a, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches any text that contains the string, ignoring case, so the exact
    // comparison below picks out the whole text.
    a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    for (View v : found)
      if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
    return null;
  }

  static void click(Activity a, String text) {
    view(a, text).performClick();
    // Runs the click's follow-up work before the test goes on.
    shadowOf(getMainLooper()).idle();
  }

  static void touch(View v, int action) {
    long now = SystemClock.uptimeMillis();
    // A single event at (1, 1) in the view's own coordinates, with the down time and event time
    // both now and no meta keys.
    v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
  }

  static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Waits at most 20 seconds of wall time; between checks it sleeps 5 ms so that other threads
    // can progress, then runs what they posted to the main thread.
    long end = System.currentTimeMillis() + 20_000;
    while (!done.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
      shadowOf(getMainLooper()).idle();
    }
  }

  /** Answers the document picker that the activity launched with this file. */
  static void pick(Activity a, File f) {
    // Takes the most recent startActivityForResult and returns RESULT_OK with a file URI for f.
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
  }

  /** A file of `size` bytes that starts with `header`. */
  static File file(File f, String header, long size) throws Exception {
    f.getParentFile().mkdirs();
    try (RandomAccessFile out = new RandomAccessFile(f, "rw")) {
      // Truncating first drops any old contents; the header is then written and the length
      // extended to size, which truncates instead if the header is longer.
      out.setLength(0);
      out.write(header.getBytes("US-ASCII"));
      out.setLength(size);
    }
    return f;
  }
}
