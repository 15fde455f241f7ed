/*
 * Covers jobs that deal with the separately installed Termux app: detecting its package, opening
 * its F-Droid page and sending it a command. Robolectric's package manager and application shadows
 * take the place of the device, so the tests inspect installed packages and recorded intents
 * instead of a running app.
 */
package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.getcapacitor.JSObject;

import org.junit.Test;

public class TermuxAppJobsTest extends BridgeTest {

    @Test
    public void isTermuxInstalledLooksUpTheTermuxPackage() {
        assertFalse(call("isTermuxInstalled").data.getBool("installed"));

        // A PackageInfo with only its package name set is enough for the lookup to find
        // com.termux.
        PackageInfo termux = new PackageInfo();
        termux.packageName = "com.termux";
        shadowOf(activity.getPackageManager()).installPackage(termux);
        JSObject found = call("isTermuxInstalled").data;

        assertTrue(found.getBool("installed"));
        // The prefix reported is the fixed path inside the Termux app, not this app's filesDir.
        assertEquals("/data/data/com.termux/files/usr", found.getString("prefix"));
    }

    @Test
    public void openTermuxPageStartsAViewOfItsFDroidPage() {
        Answer done = call("openTermuxPage");

        // The shadow returns the intent passed to startActivity; nothing is actually launched.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertTrue(done.toString(), done.data.getBool("opened"));
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://f-droid.org/en/packages/com.termux/", started.getDataString());
    }

    @Test
    public void openTermuxPageRejectsWhenNoActivityCanOpenIt() {
        // With activity checking on, startActivity throws ActivityNotFoundException when no
        // activity resolves the intent, and the call must turn that into a rejection.
        shadowOf(activity.getApplication()).checkActivities(true);
        Answer done = call("openTermuxPage");
        assertFalse(done.ok);
        assertTrue(done.message(), done.message().startsWith("Failed to open: "));
    }

    @Test
    public void runInTermuxBroadcastsTheRunCommandIntent() {
        Answer done = call("runInTermux", new JSObject().put("command", "ls -la"));

        // The output must name the RUN_COMMAND action, the receiver component and the arguments
        // "-c ls -la", so the command is passed after -c, and it must end with a completion line.
        String output = done.data.getString("output");
        assertTrue(done.toString(), done.data.getBool("sent"));
        assertTrue(output, output.contains("act=com.termux.RUN_COMMAND"));
        assertTrue(output, output.contains("cmp=com.termux/com.termux.app.TermuxOpenReceiver"));
        assertTrue(output, output.contains("com.termux.RUN_COMMAND_ARGUMENTS=-c ls -la"));
        assertTrue(output, output.contains("Broadcast completed"));
        // With no command option the call rejects before anything is sent.
        assertEquals("No command", call("runInTermux").message());
    }
}
