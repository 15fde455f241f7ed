package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TermuxAppJobsTest {

    private BridgeHarness app;

    @Before
    public void start() {
        app = new BridgeHarness();
    }

    @Test
    public void isTermuxInstalledLooksUpTheTermuxPackage() {
        assertFalse(app.call("isTermuxInstalled").data.getBool("installed"));

        PackageInfo termux = new PackageInfo();
        termux.packageName = "com.termux";
        shadowOf(app.activity.getPackageManager()).installPackage(termux);
        JSObject found = app.call("isTermuxInstalled").data;

        assertTrue(found.getBool("installed"));
        assertEquals("/data/data/com.termux/files/usr", found.getString("prefix"));
    }

    @Test
    public void openTermuxPageStartsAViewOfItsFDroidPage() {
        BridgeHarness.Answer done = app.call("openTermuxPage");

        Intent started = shadowOf(app.activity).getNextStartedActivity();
        assertTrue(done.toString(), done.data.getBool("opened"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://f-droid.org/en/packages/com.termux/", started.getDataString());
    }

    @Test
    public void openTermuxPageRejectsWhenNoActivityCanOpenIt() {
        shadowOf(app.activity.getApplication()).checkActivities(true);
        BridgeHarness.Answer done = app.call("openTermuxPage");
        assertFalse(done.ok);
        assertTrue(done.message(), done.message().startsWith("Failed to open: "));
    }

    @Test
    public void runInTermuxBroadcastsTheRunCommandIntent() {
        BridgeHarness.Answer done = app.call("runInTermux", new JSObject().put("command", "ls -la"));

        String output = done.data.getString("output");
        assertTrue(done.toString(), done.data.getBool("sent"));
        assertTrue(output, output.contains("act=com.termux.RUN_COMMAND"));
        assertTrue(output, output.contains("cmp=com.termux/com.termux.app.TermuxOpenReceiver"));
        assertTrue(output, output.contains("com.termux.RUN_COMMAND_ARGUMENTS=-c ls -la"));
        assertTrue(output, output.contains("Broadcast completed"));
        assertEquals("No command", app.call("runInTermux").message());
    }
}
