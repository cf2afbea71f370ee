/*
 * Locates the game folder and data file in app storage, reads user settings from the private
 * "settings" preferences with fixed defaults, and copies the zoom and Plus choices into
 * Settings.ini in that folder. Getters read preferences on each call. applyZoom rewrites the INI
 * from the current preference values, so it must run again after those preferences change.
 */
package org.quatetra.rsdkv5;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

public final class Prefs {
    private Prefs() {}

    public static SharedPreferences get(Context c) {
        return c.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static File gameDir(Context c) {
        File ext = c.getExternalFilesDir(null);
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // storage is used instead.
        File base = ext != null ? ext : c.getFilesDir();
        File dir = new File(base, "game");
        // Creates the folder on first use so that later reads and writes find a parent directory.
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File dataFile(Context c) {
        return new File(gameDir(c), "Data.rsdk");
    }

    public static boolean hasData(Context c) {
        File f = dataFile(c);
        // The file must be a regular file larger than 1 MiB (1,048,576 bytes), so an empty or
        // truncated copy counts as absent.
        return f.isFile() && f.length() > 1_048_576;
    }

    public static boolean portrait(Context c)     { return get(c).getBoolean("portrait", true); }
    public static boolean haptics(Context c)      { return get(c).getBoolean("haptics", true); }
    public static boolean looseCamera(Context c)  { return get(c).getBoolean("looseCamera", false); }
    public static boolean classicMenus(Context c) { return get(c).getBoolean("classicMenus", false); }

    public static int overlayOpacity(Context c)   { return get(c).getInt("overlayOpacity", 45); }

    public static int ffSpeed(Context c)          { return get(c).getInt("ffSpeed", 3); }

    public static int introBackdrop(Context c)    { return get(c).getInt("introBackdrop", 0); }

    public static boolean fullscreen(Context c)   { return get(c).getBoolean("fullscreen", true); }

    /** 0 = 240 lines, 1 = 288, 2 = 352 (see zoomLines) */
    public static int zoom(Context c)             { return get(c).getInt("zoom", 0); }

    /** true = Plus content enabled */
    public static boolean plus(Context c)         { return get(c).getBoolean("plus", true); }

    /** Write video zoom and Plus settings into Settings.ini */
    public static void applyZoom(Context c) {
        // For example, zoom index 2 gives 352, which is written as pixHeight=352.
        int lines = zoomLines(zoom(c));
        setIni(c, "Video", "pixHeight", String.valueOf(lines));
        setIni(c, "Game", "plusContent", plus(c) ? "y" : "n");
    }

    /** Replace an existing key=value line, or add it under the given INI section of Settings.ini */
    private static void setIni(Context c, String section, String key, String value) {
        File ini = new File(gameDir(c), "Settings.ini");
        String line = key + "=" + value;
        try {
            String content = ini.isFile()
                    ? new String(Files.readAllBytes(ini.toPath()), "UTF-8")
                    : "";
            // A matching key line anywhere in the file is replaced, whatever its section, so
            // pixHeight=240 becomes pixHeight=352.
            if (content.matches("(?s).*(^|\n)" + key + "=[^\n]*.*")) {
                content = content.replaceAll("(^|\n)" + key + "=[^\n]*", "$1" + line);
            } else if (content.contains("[" + section + "]")) {
                // Inserts the new line directly under the existing section header, keeping the
                // header's own line.
                content = content.replaceFirst(
                        "\\[" + section + "\\][^\n]*\n?", "[" + section + "]\n" + line + "\n");
            } else {
                // Appends a new section, first adding a newline if the existing text does not end
                // with one.
                content += (content.isEmpty() || content.endsWith("\n") ? "" : "\n")
                        + "[" + section + "]\n" + line + "\n";
            }
            Files.write(ini.toPath(), content.getBytes("UTF-8"));
        } catch (Exception e) {
            // Read or write failures are only printed, so callers get no error.
            e.printStackTrace();
        }
    }

    public static int zoomLines(int idx) {
        // Any index other than 1 or 2 maps to 240, including out-of-range values.
        return idx == 1 ? 288 : idx == 2 ? 352 : 240;
    }
}
