/*
 * Checks getStatus on a fresh app: nothing installed, no shellPath, and prefix, bin and home paths
 * under filesDir. It also checks that the arch comes from the first supported ABI; the default
 * ABIs give arm.
 */
package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

public class StatusTest extends BridgeTest {

    @Test
    public void getStatusThroughTheBridgeOfMainActivity() {
        Answer status = call("getStatus");
        String files = filesDir().getAbsolutePath();

        assertTrue(status.toString(), status.ok);
        assertFalse(status.data.getBool("installed"));
        assertEquals(files + "/usr", status.data.getString("prefixDir"));
        assertEquals(files + "/usr/bin", status.data.getString("binDir"));
        assertEquals(files + "/home", status.data.getString("homeDir"));
        assertFalse(status.data.getBool("isInstalling"));
        assertFalse(status.data.has("shellPath"));
        assertEquals("arm", status.data.getString("arch"));
    }

    @Test
    public void archFollowsTheFirstSupportedAbi() {
        // ABI names map to package arch names: arm64-v8a becomes aarch64, x86 becomes i686, and
        // x86_64 stays the same.
        String[][] cases = {{"arm64-v8a", "aarch64"}, {"x86_64", "x86_64"}, {"x86", "i686"}};
        for (String[] c : cases) {
            ShadowBuild.setSupportedAbis(new String[]{c[0]});
            // Each case sets a single ABI, so the first supported ABI is the only one the plugin
            // can read.
            assertEquals(c[0], c[1], call("getStatus").data.getString("arch"));
        }
    }
}
