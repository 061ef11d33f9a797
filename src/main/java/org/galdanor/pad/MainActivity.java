/*
 * Starts the Capacitor bridge activity with two app plugins, registered before super.onCreate so
 * the bridge it builds includes them.
 */
package org.galdanor.pad;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MediaStoreSaverPlugin.class);
        registerPlugin(OrientationBridgePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
