package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Test
    public void getStatusThroughTheBridgeOfMainActivity() {
        BridgeHarness app = new BridgeHarness();
        BridgeHarness.Answer status = app.call("getStatus");
        String files = app.filesDir().getAbsolutePath();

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
        BridgeHarness app = new BridgeHarness();
        String[][] cases = {{"arm64-v8a", "aarch64"}, {"x86_64", "x86_64"}, {"x86", "i686"}};
        for (String[] c : cases) {
            ShadowBuild.setSupportedAbis(new String[]{c[0]});
            assertEquals(c[0], c[1], app.call("getStatus").data.getString("arch"));
        }
    }
}
