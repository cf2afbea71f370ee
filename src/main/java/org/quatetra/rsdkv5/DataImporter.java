/*
 * Copies the document behind a content Uri into the app's Data.rsdk on a new worker thread. It
 * first tries to read the source length, which is used only for progress. It then streams the
 * bytes into a ".part" file beside the destination and rejects input whose first chunk does not
 * begin with the ASCII text "RSDKv5". Finally it deletes any old file and renames the temp file
 * into place. Progress and the final result go back to the listener through runOnUiThread, and any
 * failure deletes the temp file and reports the exception message.
 */
package org.quatetra.rsdkv5;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a picked Data.rsdk into place on a background thread. */
public final class DataImporter {

  public interface Listener {
    /** `null` on success; an error message otherwise. Runs on the main thread. */
    void onDone(String error);

    void onProgress(int percent);
  }

  private DataImporter() {}

  public static void importAsync(Activity activity, Uri uri, Listener listener) {
    new Thread(
            () -> {
              File dst = Prefs.dataFile(activity);
              File tmp = new File(dst.getPath() + ".part");
              // total stays -1 when the descriptor is null, opening throws, or getLength reports
              // UNKNOWN_LENGTH (-1); in those cases no progress callbacks fire at all.
              long total = -1;
              try (AssetFileDescriptor afd =
                  activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
                if (afd != null) total = afd.getLength();
              } catch (Exception ignored) {
              }

              String result = null;
              try (InputStream in = activity.getContentResolver().openInputStream(uri);
                  OutputStream out = new FileOutputStream(tmp)) {
                if (in == null) throw new Exception("Could not open the file.");
                // 1 << 20 = 1,048,576 bytes per read.
                byte[] buf = new byte[1 << 20];
                long done = 0;
                int n;
                int last = -1;
                boolean first = true;
                while ((n = in.read(buf)) > 0) {
                  if (first) {
                    first = false;
                    // Only the first chunk is checked, and it must be at least 6 bytes long.
                    if (n < 6 || !new String(buf, 0, 6, "US-ASCII").equals("RSDKv5"))
                      throw new Exception("That file is not an RSDKv5 Data.rsdk.");
                  }
                  out.write(buf, 0, n);
                  done += n;
                  if (total > 0) {
                    // The multiplication is done in long before dividing, so large files don't
                    // overflow: 52,428,800 done of 209,715,200 gives 25. A percent is posted only
                    // when it changes, so there are at most 101 posts.
                    int percent = (int) (done * 100 / total);
                    if (percent != last) {
                      last = percent;
                      activity.runOnUiThread(() -> listener.onProgress(percent));
                    }
                  }
                }
                // An empty file never reached the header check.
                if (first) throw new Exception("That file is not an RSDKv5 Data.rsdk.");
              } catch (Exception e) {
                // Removes the partial copy after any failure, including a failed header check.
                tmp.delete();
                result = e.getMessage() != null ? e.getMessage() : e.toString();
              }

              if (result == null) {
                try {
                  // The old file must be gone before the rename, and each step's failure is turned
                  // into a reported message.
                  if (dst.exists() && !dst.delete())
                    throw new Exception("Could not replace the old Data.rsdk.");
                  if (!tmp.renameTo(dst))
                    throw new Exception("Could not move the copied file into place.");
                } catch (Exception e) {
                  tmp.delete();
                  result = e.getMessage() != null ? e.getMessage() : e.toString();
                }
              }

              // result is reassigned above, so the lambda needs this effectively final copy.
              String out = result;
              activity.runOnUiThread(() -> listener.onDone(out));
            })
        .start();
  }
}
