/*
 * Checks the plugin's single-file jobs (downloadFile, extractAsset and fixPermissions) through the
 * bridge. Each job gets a success case checked on disk, and downloadFile and extractAsset also get
 * rejection cases for a missing argument and for a source that fails. Downloads reach the local
 * test server, so a URL exists only after server.serve has registered its path; any other path
 * answers 404.
 */
package ai.runtime.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

public class FileJobsTest extends BridgeTest {

    @Test
    public void downloadFileWritesTheServedBytes() throws IOException {
        // The zero byte in the body means the byte comparison fails unless downloadFile copies raw
        // bytes unchanged.
        byte[] body = {1, 2, 3, 0, 42};
        server.serve("https://github.com/owner/repo/file.bin", body);
        // Neither new nor new/dir exists yet, so a pass shows that downloadFile creates the
        // missing parent directories.
        File dest = new File(filesDir(), "new/dir/file.bin");

        Answer done = call("downloadFile",
                new JSObject().put("url", "https://github.com/owner/repo/file.bin").put("dest", dest.getPath()));

        assertTrue(done.toString(), done.ok);
        assertEquals(dest.getPath(), done.data.getString("path"));
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void downloadFileRejectsMissingArgumentsAndFailedDownloads() {
        // Only url is missing here; the exact message is checked.
        assertEquals("url and dest required",
                call("downloadFile", new JSObject().put("dest", "/tmp/x")).message());
        // Nothing is served at /none, so the server answers 404 and the call must reject with the
        // download prefix.
        Answer missing = call("downloadFile", new JSObject()
                .put("url", "https://github.com/none").put("dest", new File(filesDir(), "x").getPath()));
        assertFalse(missing.ok);
        assertTrue(missing.message(), missing.message().startsWith("Download failed: "));
    }

    @Test
    public void extractAssetCopiesAnAssetOfTheApk() throws IOException {
        File dest = new File(filesDir(), "assets/native-bridge.js");

        Answer done = call("extractAsset",
                new JSObject().put("src", "native-bridge.js").put("dest", dest.getPath()));

        // The expected bytes come from the same APK asset through AssetManager, so the test holds
        // no copy of the content, and the reported size must equal their length.
        byte[] asset;
        try (InputStream in = activity.getAssets().open("native-bridge.js")) {
            asset = in.readAllBytes();
        }
        assertTrue(done.toString(), done.ok);
        assertEquals(dest.getPath(), done.data.getString("path"));
        assertEquals(asset.length, (int) done.data.getInteger("size"));
        assertArrayEquals(asset, Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void extractAssetRejectsMissingArgumentsAndAssets() {
        assertEquals("src and dest required",
                call("extractAsset", new JSObject().put("dest", "/tmp/x")).message());
        Answer missing = call("extractAsset", new JSObject()
                .put("src", "no-such-asset").put("dest", new File(filesDir(), "x").getPath()));
        assertFalse(missing.ok);
        assertTrue(missing.message(), missing.message().startsWith("Extract failed: "));
    }

    @Test
    public void fixPermissionsMakesFilesExecutableAndPointsTermuxShebangsAtTheSystemShell() throws IOException {
        File usr = new File(filesDir(), "usr");
        // Each row holds a path under usr, the content written, and the expected content after the
        // call, or null when the content must stay unchanged. Only the bash and sh shebangs become
        // /system/bin/sh; a python3 shebang and files that are not scripts keep their bytes.
        String[][] files = {
            {"bin/a", "#!/data/data/com.termux/files/usr/bin/bash\necho a\n", "#!/system/bin/sh\necho a\n"},
            {"bin/b", "#!/data/data/com.termux/files/usr/bin/sh\necho b\n", "#!/system/bin/sh\necho b\n"},
            {"bin/c", "#!/data/data/com.termux/files/usr/bin/python3\nprint(1)\n", null},
            {"lib/libx.so", "lib", null},
            {"etc/profile", "export A=1\n", null},
        };
        for (String[] f : files) {
            File file = new File(usr, f[0]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), f[1].getBytes(StandardCharsets.UTF_8));
            // Every file starts without execute bits (0644), so any x bit afterwards comes from
            // fixPermissions.
            Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-r--r--"));
        }

        Answer done = call("fixPermissions");

        assertTrue(done.toString(), done.ok);
        assertTrue(done.data.getBool("fixed"));
        for (String[] f : files) {
            File file = new File(usr, f[0]);
            // A null third column means the file is expected to keep its original text.
            assertEquals(f[0], f[2] != null ? f[2] : f[1], new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Every file, including the library and etc/profile, must end at 0755.
            assertEquals(f[0], "rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())));
        }
    }
}
