/*
 * Static helpers that either assign one field on an Android object the caller passes in
 * (BitmapFactory.Options, EditorInfo) or build and return a new framework builder or
 * touch-delegate record. They keep no state, so calls need no order.
 */
package androidx.tracing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.hardware.lights.LightState;
import android.hardware.lights.LightsRequest;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Changes the caller's options in place and returns nothing.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config config) {
        options.outConfig = config;
    }

    public static LightState.Builder newLightStateBuilder() {
        return new LightState.Builder();
    }

    public static LightsRequest.Builder newLightsRequestBuilder() {
        return new LightsRequest.Builder();
    }

    /**
     * Passes the map straight to the framework constructor, which sets the rules for its keys and
     * values.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static void m_3() {
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    public static void setContentMimeTypes(EditorInfo editorInfo, String[] mimeTypes) {
        // Stores the array reference itself, so later changes to mimeTypes show through editorInfo.
        editorInfo.contentMimeTypes = mimeTypes;
    }

    public static void m$1() {
    }

    /**
     * Writes the out field, which is separate from the in field that setInPreferredColorSpace
     * sets.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.outColorSpace = colorSpace;
    }
}
