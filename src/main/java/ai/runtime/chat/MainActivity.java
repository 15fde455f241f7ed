/*
 * Starts the app's web bridge with the Bootstrap plugin registered; registration comes before
 * super.onCreate, which builds the bridge from the plugins registered so far.
 */
package ai.runtime.chat;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * App start: a Capacitor bridge activity that loads the Bootstrap plugin.
 */
public class MainActivity extends BridgeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BootstrapPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
