package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class InstallTest extends BridgeTest {

    static final String RELEASE = "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.02.12-r1%2Bapt.android-7/";
    static final String MIRROR = "https://mirror.termux.dev/termux/termux-packages/bootstrap-2026.02.12-r1%2Bapt.android-7/";
    static final String TERMUX = "/data/data/com.termux/files";
    static final String ELF = "\u007fELF\u0002\u0001\u0001\u0000" + TERMUX + "/usr/etc/profile\u0000";

    /** A small Termux bootstrap: two shells, a program, a text file naming Termux paths, ld.so.conf and two links. */
    static byte[] bootstrapZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] entries = {
                {"bin/bash", "#!" + TERMUX + "/usr/bin/sh\necho bash\n"},
                {"bin/sh", "#!" + TERMUX + "/usr/bin/sh\necho sh\n"},
                {"bin/login", ELF},
                {"etc/ld.so.conf", TERMUX + "/usr/lib\n"},
                {"share/paths.txt", "prefix=" + TERMUX + "/usr\nhome=" + TERMUX + "/home\n"},
                {"SYMLINKS.txt", "bash←./bin/rbash\n" + TERMUX + "/usr/share/paths.txt←./etc/paths\n"},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void installLaysOutAUsablePrefix() throws IOException {
        server.serve(RELEASE + "bootstrap-arm.zip", bootstrapZip());
        String listener = start("addListener", new JSObject().put("eventName", "bootstrap-progress"));

        Answer done = call("install");

        String files = filesDir().getAbsolutePath();
        File usr = new File(files, "usr");
        assertTrue(done.toString(), done.ok);
        assertTrue(done.data.getBool("installed"));
        assertEquals(files + "/usr/bin/bash", done.data.getString("shellPath"));
        List<Answer> events = answers(listener);
        assertTrue(events.size() > 3);
        assertEquals(100, (int) events.get(events.size() - 1).data.getInteger("percent"));

        assertEquals("prefix=" + files + "/usr\nhome=" + files + "/home\n", read(new File(usr, "share/paths.txt")));
        assertEquals(files + "/usr/lib\n", read(new File(usr, "etc/ld.so.conf")));
        assertEquals(ELF, read(new File(usr, "bin/login")));
        assertEquals("bash", Files.readSymbolicLink(new File(usr, "bin/rbash").toPath()).toString());
        assertTrue(read(new File(usr, "bin/rbash")).endsWith("echo bash\n"));
        assertEquals(files + "/usr/share/paths.txt", Files.readSymbolicLink(new File(usr, "etc/paths").toPath()).toString());
        assertTrue(new File(usr, "etc/paths").isFile());
        assertTrue(new File(usr, "bin/bash").canExecute() && new File(usr, "bin/sh").canExecute());
        assertTrue(new File(usr, "tmp").isDirectory());
        assertFalse(new File(files, "usr-staging").exists());
        assertFalse(new File(activity.getCacheDir(), "bootstrap.zip").exists());
        assertTrue(read(new File(usr, "etc/termux.env")).contains("PREFIX=" + files + "/usr\n"));
        assertTrue(read(new File(usr, "etc/termux.env")).contains("TMPDIR=" + files + "/usr/tmp\n"));
        assertTrue(read(new File(usr, "etc/profile.d/zai-chat.sh")).contains("export HOME=" + files + "/home\n"));

        JSObject status = call("getStatus").data;
        assertTrue(status.getBool("installed"));
        assertEquals(files + "/usr/bin/bash", status.getString("shellPath"));
        assertEquals("Already installed", call("install").data.getString("message"));
    }

    @Test
    public void installFallsBackToTheMirrorOfTheDeviceArch() throws IOException {
        ShadowBuild.setSupportedAbis(new String[]{"x86_64"});
        server.serve(MIRROR + "bootstrap-x86_64.zip", bootstrapZip());

        Answer done = call("install");

        assertTrue(done.toString(), done.ok);
        assertEquals(List.of(
                new java.net.URL(RELEASE + "bootstrap-x86_64.zip").getFile(),
                new java.net.URL(MIRROR + "bootstrap-x86_64.zip").getFile()), server.requested);
    }

    @Test
    public void installRejectsWhenNoSourceServesAndWhileOneRuns() throws InterruptedException {
        Answer failed = call("install");
        assertFalse(failed.ok);
        assertTrue(failed.message(), failed.message().startsWith("Install failed: "));
        assertFalse(call("getStatus").data.getBool("isInstalling"));

        server.hold = new CountDownLatch(1);
        String first = start("install", new JSObject());
        Answer second = call("install");
        server.hold.countDown();
        assertEquals("Installation already in progress", second.message());
        assertFalse(await(first, 1).get(0).ok);
    }
}
