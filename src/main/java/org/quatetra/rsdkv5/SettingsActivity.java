/*
 * Builds the settings screen entirely in code, as one scrolling vertical list of headings, radio
 * groups, switches, a seek bar and buttons, where each control writes its value to the preferences
 * returned by Prefs.get as soon as it changes. Orientation, Plus and classic menu values are
 * captured when the screen opens, and updateRestartNote compares the stored values against them to
 * show or hide a restart hint and button. The game data section launches a document picker, hands
 * the chosen Uri to DataImporter.importAsync and shows its progress. The view helpers append to
 * the list field, so it must exist before any of them run.
 */
package org.quatetra.rsdkv5;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.io.File;

public class SettingsActivity extends AppCompatActivity {

    private TextView dataStatus;
    private ProgressBar progress;
    private TextView restartNote;
    private LinearLayout list;
    /**
     * Registered in onCreate, launched by the Replace button, and its result goes to onPicked.
     */
    private ActivityResultLauncher<String[]> picker;
    // Settings in effect when this screen was opened, to tell which changes need a restart.
    private boolean startedPortrait;
    private int startedZoom;
    private boolean startedPlus, startedClassic;

    /**
     * Converts density-independent pixels to pixels using the display density, truncating toward
     * zero; at density 2.0, dp(20) returns 40.
     */
    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startedPortrait = Prefs.portrait(this);
        startedZoom = Prefs.zoom(this);
        startedPlus = Prefs.plus(this);
        startedClassic = Prefs.classicMenus(this);
        // AndroidX requires result launchers to be registered before the activity is started, so
        // this cannot move into a click handler.
        picker = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(), this::onPicked);

        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(18, 18, 24));
        // Assigned before header, section and note are called, since those helpers add their views
        // to it.
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(dp(20), dp(24), dp(20), dp(24));
        scroll.addView(list);

        header("Settings");

        // ---- Screen ----
        section("Screen");

        RadioGroup orientation = new RadioGroup(this);
        RadioButton portrait = radio("Portrait — 4:3 game on top, controls below", 1);
        RadioButton landscape = radio("Landscape — full screen, controls on top", 2);
        orientation.addView(portrait);
        orientation.addView(landscape);
        // The initial check is made before the listener is attached, so opening the screen does
        // not write a preference.
        orientation.check(Prefs.portrait(this) ? 1 : 2);
        orientation.setOnCheckedChangeListener((g, id) -> {
            Prefs.get(this).edit().putBoolean("portrait", id == 1).apply();
            updateRestartNote();
        });
        list.addView(orientation);

        note("Zoom (see more of the level around you, applies right away in levels)");
        RadioGroup zoom = new RadioGroup(this);
        String[] zoomNames = {"Default (original)", "Zoom 1 (a bit further out)",
                "Zoom 2 (much further out)"};
        // Buttons get IDs 200 to 202 and the stored zoom is the ID minus 200; picking "Zoom 2"
        // gives ID 202 and stores 2. Each group uses its own ID range (1–2, 100s, 200s, 300s) so
        // the IDs do not collide across groups.
        for (int i = 0; i < 3; i++) zoom.addView(radio(zoomNames[i], 200 + i));
        zoom.check(200 + Prefs.zoom(this));
        zoom.setOnCheckedChangeListener((g, id) -> {
            Prefs.get(this).edit().putInt("zoom", id - 200).apply();
            updateRestartNote();
        });
        list.addView(zoom);

        SwitchCompat loose = new SwitchCompat(this);
        loose.setText("Loose camera (screen moves less up and down, more when zoomed out)");
        loose.setTextColor(Color.WHITE);
        loose.setChecked(Prefs.looseCamera(this));
        loose.setPadding(0, dp(10), 0, dp(10));
        loose.setOnCheckedChangeListener((b, v) ->
                Prefs.get(this).edit().putBoolean("looseCamera", v).apply());
        list.addView(loose);

        SwitchCompat plus = new SwitchCompat(this);
        plus.setText("Plus content (Encore Mode, Mighty and Ray; needs Sonic Mania Plus)");
        plus.setTextColor(Color.WHITE);
        plus.setChecked(Prefs.plus(this));
        plus.setPadding(0, dp(10), 0, dp(10));
        plus.setOnCheckedChangeListener((b, v) -> {
            Prefs.get(this).edit().putBoolean("plus", v).apply();
            updateRestartNote();
        });
        list.addView(plus);

        SwitchCompat classic = new SwitchCompat(this);
        classic.setText("Classic menus (the original menus driven by the controls,"
                + " instead of the full screen touch menus; portrait only)");
        classic.setTextColor(Color.WHITE);
        classic.setChecked(Prefs.classicMenus(this));
        classic.setPadding(0, dp(10), 0, dp(10));
        classic.setOnCheckedChangeListener((b, v) -> {
            Prefs.get(this).edit().putBoolean("classicMenus", v).apply();
            updateRestartNote();
        });
        list.addView(classic);

        note("Background around the intro and title screen (portrait)");
        RadioGroup backdrop = new RadioGroup(this);
        // One button per IntroBackdrop.NAMES entry, with the first marked as the default; the
        // index is stored as the ID minus 300.
        for (int i = 0; i < IntroBackdrop.NAMES.length; i++)
            backdrop.addView(radio(IntroBackdrop.NAMES[i]
                    + (i == 0 ? " (default)" : ""), 300 + i));
        backdrop.check(300 + Prefs.introBackdrop(this));
        backdrop.setOnCheckedChangeListener((g, id) -> Prefs.get(this).edit()
                .putInt("introBackdrop", id - 300).apply());
        list.addView(backdrop);

        // Created empty here; its text and visibility are set by updateRestartNote.
        restartNote = note("");
        Button restart = button("Restart now", v -> {
            // Closes this task's activities, then ends the process, so the next launch starts
            // fresh and reads the new preferences.
            finishAffinity();
            Runtime.getRuntime().exit(0);
        });
        list.addView(restart);
        // The tag holds the restart button so updateRestartNote can hide or show it together with
        // the note; it must be set before the call below, which casts the tag to a View.
        restartNote.setTag(restart);
        updateRestartNote();

        SwitchCompat fullscreen = new SwitchCompat(this);
        fullscreen.setText("Fullscreen (hide status and navigation bars)");
        fullscreen.setTextColor(Color.WHITE);
        fullscreen.setChecked(Prefs.fullscreen(this));
        fullscreen.setPadding(0, dp(10), 0, dp(10));
        fullscreen.setOnCheckedChangeListener((b, v) ->
                Prefs.get(this).edit().putBoolean("fullscreen", v).apply());
        list.addView(fullscreen);

        // ---- Controls ----
        section("Controls");

        SwitchCompat haptic = new SwitchCompat(this);
        haptic.setText("Vibrate on button press");
        haptic.setTextColor(Color.WHITE);
        haptic.setChecked(Prefs.haptics(this));
        haptic.setOnCheckedChangeListener((b, v) ->
                Prefs.get(this).edit().putBoolean("haptics", v).apply());
        list.addView(haptic);

        note("Fast-forward speed (the >> button)");
        RadioGroup speeds = new RadioGroup(this);
        speeds.setOrientation(LinearLayout.HORIZONTAL);
        // Offers 2x to 5x with IDs 102 to 105; choosing "3x" has ID 103 and stores 3.
        for (int i = 2; i <= 5; i++)
            speeds.addView(radio(i + "x", 100 + i));
        speeds.check(100 + Prefs.ffSpeed(this));
        speeds.setOnCheckedChangeListener((g, id) ->
                Prefs.get(this).edit().putInt("ffSpeed", id - 100).apply());
        list.addView(speeds);

        note("Landscape control opacity");
        SeekBar opacity = new SeekBar(this);
        opacity.setMax(100);
        opacity.setProgress(Prefs.overlayOpacity(this));
        opacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int p, boolean u) {
                // The stored value is clamped to at least 10, so dragging to 0 stores 10 while the
                // bar itself still shows 0.
                Prefs.get(SettingsActivity.this).edit()
                        .putInt("overlayOpacity", Math.max(10, p)).apply();
            }
            public void onStartTrackingTouch(SeekBar s) {}
            public void onStopTrackingTouch(SeekBar s) {}
        });
        list.addView(opacity);

        // ---- Game data ----
        section("Game data");
        dataStatus = note("");
        updateDataStatus();

        // Uses the horizontal bar style attribute so setProgress shows a percentage; it stays
        // hidden until an import starts.
        progress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(ProgressBar.GONE);
        list.addView(progress);

        list.addView(button("Replace Data.rsdk…",
                v -> picker.launch(new String[]{"*/*"})));
        note("Game folder (saves, Settings.ini, log.txt):\n"
                + Prefs.gameDir(this).getAbsolutePath());

        section("About");
        note("Mania Mobile " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");
        list.addView(button("Back to game", v -> finish()));

        setContentView(scroll);
    }

    /**
     * Reads the current stored values instead of the controls, so the result reflects what was
     * saved; when none of the three differ from the opening values, both the note and the restart
     * button are hidden.
     */
    private void updateRestartNote() {
        boolean changed = Prefs.portrait(this) != startedPortrait
                || Prefs.plus(this) != startedPlus
                || Prefs.classicMenus(this) != startedClassic;
        restartNote.setText(changed
                ? "Orientation, Plus and menu changes apply after a restart. "
                    + "Tap Restart now, then open the app again." : "");
        restartNote.setVisibility(changed ? View.VISIBLE : View.GONE);
        ((View) restartNote.getTag()).setVisibility(changed ? View.VISIBLE : View.GONE);
    }

    private void updateDataStatus() {
        File f = Prefs.dataFile(this);
        // Shows the size in MiB with no decimals, formatted in the default locale; a 250,000,000
        // byte file gives 238.4, shown as "238 MB".
        dataStatus.setText(f.isFile()
                ? String.format("Data.rsdk: %.0f MB", f.length() / (1024.0 * 1024.0))
                : "Data.rsdk: missing");
    }

    private void onPicked(Uri uri) {
        // The OpenDocument contract yields null when the user cancels the picker.
        if (uri == null)
            return;
        progress.setVisibility(ProgressBar.VISIBLE);
        dataStatus.setText("Copying…");
        DataImporter.importAsync(this, uri, new DataImporter.Listener() {
            // Both callbacks update views directly, so they must run on the main thread.
            @Override public void onProgress(int percent) {
                progress.setProgress(percent);
                dataStatus.setText("Copying… " + percent + "%");
            }
            @Override public void onDone(String error) {
                progress.setVisibility(ProgressBar.GONE);
                // A non-null error replaces the status text; null means success.
                if (error != null)
                    dataStatus.setText(error);
                else {
                    // Re-reads the file so the status shows the new size before the restart hint
                    // is appended.
                    updateDataStatus();
                    dataStatus.append(" — restart the app to use it.");
                }
            }
        });
    }

    // ---- View helpers ----

    private void header(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(24);
        t.setTextColor(Color.WHITE);
        list.addView(t);
    }

    private void section(String text) {
        TextView t = new TextView(this);
        // Uppercases using the default locale.
        t.setText(text.toUpperCase());
        t.setTextSize(13);
        t.setTextColor(Color.rgb(140, 150, 230));
        t.setPadding(0, dp(22), 0, dp(6));
        list.addView(t);
    }

    /**
     * Adds the text to the list and returns it, so callers such as dataStatus and restartNote can
     * change it later.
     */
    private TextView note(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(Color.rgb(170, 170, 190));
        t.setPadding(0, dp(6), 0, dp(6));
        list.addView(t);
        return t;
    }

    private RadioButton radio(String text, int id) {
        RadioButton b = new RadioButton(this);
        b.setText(text);
        // The ID doubles as the stored value plus the group's offset, which is how check and the
        // change listeners map between buttons and preferences.
        b.setId(id);
        b.setTextColor(Color.WHITE);
        b.setPadding(dp(4), dp(10), 0, dp(10));
        return b;
    }

    /**
     * Unlike the text helpers, this does not add the button to the list; callers add it. It spans
     * the full width, is 52dp tall and sits 8dp below the previous view.
     */
    private Button button(String text, android.view.View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
        lp.topMargin = dp(8);
        b.setLayoutParams(lp);
        b.setGravity(Gravity.CENTER);
        return b;
    }
}
