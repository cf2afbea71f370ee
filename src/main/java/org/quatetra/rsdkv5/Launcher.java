/*
 * Entry activity that starts the game directly once the data file exists. Otherwise it builds a
 * small view in code and registers an OpenDocument picker. A picked Uri goes to DataImporter,
 * whose main-thread callbacks drive the progress bar and status text, and success leads into
 * startGame. On first use, startGame shows a dialog that cannot be dismissed and asks whether to
 * enable the "plus" content. It stores the answer and calls itself again, then opens the RSDK
 * activity and finishes.
 */
package org.quatetra.rsdkv5;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Lets the user pick their own Data.rsdk once; copies it into place and hands off to RSDK.
 */
public class Launcher extends AppCompatActivity {

  private Button pick;
  private ProgressBar progress;
  private TextView status;
  private ActivityResultLauncher<String[]> picker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On this path the picker and views are never created, and only startGame and choosePlus run,
    // which don't touch them.
    if (Prefs.hasData(this)) {
      startGame(); // already imported - skip the UI
      return;
    }
    // The activity result API requires registration before the activity is started, so it is done
    // in onCreate.
    picker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), this::onPicked);
    setContentView(buildUi());
  }

  /**
   * Converts dp to pixels: on a display with density 3.0, dp(28) is 84 px.
   */
  private int dp(float v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
  }

  private LinearLayout buildUi() {
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(dp(28), dp(28), dp(28), dp(28));
    root.setBackgroundColor(Color.rgb(18, 18, 24));

    TextView title = new TextView(this);
    title.setText("Mania Mobile");
    title.setTextColor(Color.WHITE);
    title.setTextSize(26);
    title.setGravity(Gravity.CENTER);
    root.addView(title);

    TextView hint = new TextView(this);
    hint.setText(
        "Locate the Data.rsdk from your own copy of the game.\n"
            + "It is copied into the app once (about 200 MB); after that the game starts directly.");
    hint.setTextColor(Color.rgb(170, 170, 190));
    hint.setTextSize(15);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(14), 0, dp(20));
    root.addView(hint);

    pick = new Button(this);
    pick.setText("Locate Data.rsdk");
    // Any MIME type is accepted; the importer's header check decides whether the file is usable.
    pick.setOnClickListener(v -> picker.launch(new String[] {"*/*"}));
    root.addView(pick, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    progress.setVisibility(View.GONE);
    LinearLayout.LayoutParams lp =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(24));
    lp.topMargin = dp(16);
    root.addView(progress, lp);

    status = new TextView(this);
    status.setTextColor(Color.rgb(170, 170, 190));
    status.setGravity(Gravity.CENTER);
    status.setPadding(0, dp(10), 0, 0);
    root.addView(status);

    return root;
  }

  private void onPicked(Uri uri) {
    // The picker delivers null when the user backs out without choosing a file.
    if (uri == null) return; // cancelled
    // Disabling the button keeps a second import from starting while the first is still writing
    // the same .part file.
    pick.setEnabled(false);
    progress.setVisibility(View.VISIBLE);
    progress.setProgress(0);
    status.setText("Copying Data.rsdk…");
    DataImporter.importAsync(
        this,
        uri,
        new DataImporter.Listener() {
          @Override
          public void onProgress(int percent) {
            progress.setProgress(percent);
            status.setText("Copying Data.rsdk… " + percent + "%");
          }

          @Override
          public void onDone(String errorOrNull) {
            progress.setVisibility(View.GONE);
            // Re-enabled on both outcomes, so a failed copy can be retried with another file.
            pick.setEnabled(true);
            if (errorOrNull != null) {
              status.setText(errorOrNull);
            } else {
              startGame();
            }
          }
        });
  }

  /** Asks once whether the Plus content is owned, then starts the game. */
  private void startGame() {
    // This checks whether the key exists rather than reading its value, so the prompt appears only
    // until either answer has been saved.
    if (!Prefs.get(this).contains("plus")) {
      new AlertDialog.Builder(this)
          .setTitle("Sonic Mania Plus content?")
          .setMessage(
              "Encore Mode, Mighty and Ray are part of Sonic Mania Plus. Turn them on only if you own Plus.\n\n"
                  + "You can change this later in Settings.")
          .setCancelable(false)
          .setPositiveButton("I own Plus: turn on", (d, w) -> choosePlus(true))
          .setNegativeButton("Without Plus", (d, w) -> choosePlus(false))
          .show();
      return;
    }
    Intent intent = new Intent(this, RSDK.class);
    startActivity(intent);
    finish(); // don't keep the launcher in the back stack
  }

  private void choosePlus(boolean includePlus) {
    // apply updates the in-memory preferences at once, so the startGame call below finds the key
    // and launches the game instead of prompting again.
    Prefs.get(this).edit().putBoolean("plus", includePlus).apply();
    startGame();
  }
}
