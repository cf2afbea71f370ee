package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

/**
 * Each method wraps one platform constructor or field write, so callers touch these types only
 * through this class.
 */
public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static void m(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static LightState.Builder m() {
        return new LightState.Builder();
    }

    public static LightsRequest.Builder m_2() {
        return new LightsRequest.Builder();
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m_3() {
    }

    public static void m(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the array reference itself, so later changes to strArr show through editorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static void m$1() {
    }

    /**
     * Writes outColorSpace, whereas m(Options, ColorSpace) writes inPreferredColorSpace; only the
     * name tells the two apart.
     */
    public static void m$1(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
