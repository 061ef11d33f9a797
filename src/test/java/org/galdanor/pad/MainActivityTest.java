/*
 * Checks through the bridge that MainActivity registers both plugins and that OrientationBridge
 * calls set the activity's requested orientation from their options. This includes the portrait
 * fallback for an unknown mode and the rejection once the activity is finished. Each test gets a
 * fresh activity from the base class.
 */
package org.galdanor.pad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.json.JSONObject;
import org.junit.Test;

public class MainActivityTest extends BridgeTestCase {
    private static final String PLUGIN = "OrientationBridge";

    /**
     * Success is asserted first, so a rejected call fails here instead of being judged by an
     * orientation left from earlier.
     */
    private int orientationAfter(String methodName, JSONObject options) throws Exception {
        assertTrue(call(PLUGIN, methodName, options).getBoolean("success"));
        return activity.getRequestedOrientation();
    }

    @Test
    public void startsWithBothPluginsAndAnswersThroughTheBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("MediaStoreSaver"));
        assertNotNull(activity.getBridge().getPlugin(PLUGIN));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            orientationAfter("setOrientation", new JSONObject().put("mode", "landscape")));
    }

    @Test
    public void setOrientationMapsAutoAndFallsBackToPortrait() throws Exception {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            orientationAfter("setOrientation", new JSONObject().put("mode", "auto")));
        // "sideways" is not one of the accepted modes, yet the call still succeeds and the
        // orientation becomes portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            orientationAfter("setOrientation", new JSONObject().put("mode", "sideways")));
    }

    @Test
    public void setAutoRotateSwitchesBetweenSensorAndPortrait() throws Exception {
        // true maps to the full sensor setting and false back to portrait, matching
        // setOrientation's "auto" and fallback.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
            orientationAfter("setAutoRotate", new JSONObject().put("enabled", true)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            orientationAfter("setAutoRotate", new JSONObject().put("enabled", false)));
    }

    @Test
    public void orientationCallsRejectOnceTheActivityIsFinished() throws Exception {
        // Once finish() is called the plugin call is still answered, but as a rejection with this
        // message.
        activity.finish();
        assertEquals("No active activity available",
            error(call(PLUGIN, "setOrientation", new JSONObject().put("mode", "landscape"))));
    }
}
