/*
 * Lets the web layer lock the activity to portrait or sensor landscape, or allow full-sensor
 * rotation. Both public methods map their argument to an ActivityInfo constant and pass it to one
 * helper that applies it on the UI thread.
 */
package org.galdanor.pad;

import android.content.pm.ActivityInfo;

import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OrientationBridge")
public class OrientationBridgePlugin extends Plugin {
    @PluginMethod
    public void setAutoRotate(PluginCall call) {
        // Boolean.TRUE.equals also covers a null value, so a missing or non-true flag locks to
        // portrait.
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        applyRequestedOrientation(call, enabled
            ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @PluginMethod
    public void setOrientation(PluginCall call) {
        // Any mode other than "landscape" or "auto", in any case, falls back to portrait;
        // "reverse" would give portrait.
        String mode = call.getString("mode", "portrait");
        int orientation;

        if ("landscape".equalsIgnoreCase(mode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        } else if ("auto".equalsIgnoreCase(mode)) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        applyRequestedOrientation(call, orientation);
    }

    /**
     * The activity is checked before posting and again inside the runnable because it may finish
     * in between. Orientation is only set when it differs, which avoids a needless configuration
     * change, and the call resolves either way.
     */
    private void applyRequestedOrientation(PluginCall call, int orientation) {
        AppCompatActivity activity = getActivity();
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            call.reject("No active activity available");
            return;
        }

        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("Activity is no longer active");
                return;
            }

            try {
                if (activity.getRequestedOrientation() != orientation) {
                    activity.setRequestedOrientation(orientation);
                }
                call.resolve();
            } catch (IllegalStateException | SecurityException error) {
                call.reject("Unable to change screen orientation", error);
            }
        });
    }
}
