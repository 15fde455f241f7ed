/*
 * Covers jobs that read a package index and download from it. installProot and installAapt2 read
 * the arm Packages index, fetch the .deb it names and unpack files into a prefix or a tools
 * directory. downloadTermuxApk reads an app index and saves the APK it points to. The packages are
 * real archives that dpkg-deb builds in a temporary folder, so the machine running the tests needs
 * dpkg-deb. Every URL is answered by the local server, which records the path of each request.
 */
package ai.runtime.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Random;

public class RepositoryJobsTest extends BridgeTest {

    /**
     * INDEX is binary-arm because getStatus reports arm under the default ABIs.
     */
    static final String REPO = "https://packages.termux.dev/apt/termux-main/";
    static final String INDEX = REPO + "dists/stable/main/binary-arm/Packages";
    /**
     * Paths inside a .deb carry the full Termux prefix without a leading slash; the plugin must
     * strip it when unpacking into its own directories.
     */
    static final String USR = "data/data/com.termux/files/usr/";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** A Termux .deb made with dpkg-deb; files are pairs of a path under the Termux prefix and its text. */
    private byte[] deb(String name, String compression, String... files) throws Exception {
        // newFolder throws when the folder already exists, so each package name can be built only
        // once per test; the rule deletes everything after the test.
        File root = tmp.newFolder(name);
        new File(root, "DEBIAN").mkdirs();
        // Only the control fields that dpkg-deb needs to build are written.
        Files.write(new File(root, "DEBIAN/control").toPath(), ("Package: " + name + "\nVersion: 1.0\nArchitecture: arm\n"
                + "Maintainer: Test <test@localhost>\nDescription: test package\n").getBytes(StandardCharsets.UTF_8));
        // files come in pairs of path and text; an odd count runs past the end of the array.
        for (int i = 0; i < files.length; i += 2) {
            File file = new File(root, USR + files[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        File deb = new File(tmp.getRoot(), name + ".deb");
        // --root-owner-group gives every entry root ownership, and -Z sets the compression of the
        // data member, so xz and gzip packages exercise both decoders.
        Process p = new ProcessBuilder("dpkg-deb", "--root-owner-group", "-Z" + compression, "--build",
                root.getPath(), deb.getPath()).inheritIO().start();
        // A failed build stops the test before a missing or partial file is read.
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(deb.toPath());
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private String mode(File file) throws IOException {
        return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
    }

    @Test
    public void installProotTakesTheBinaryOutOfItsPackage() throws Exception {
        // The two stanzas are separated by a blank line and bash comes first, so the plugin has to
        // match the Package field rather than take the first Filename.
        server.serve(INDEX, text("Package: bash\nFilename: pool/main/b/bash/bash_5_arm.deb\n\n"
                + "Package: proot\nVersion: 5.1\nFilename: pool/main/p/proot/proot_5.1_arm.deb\n\n"));
        // The .deb is served at REPO joined with the stanza's Filename, which is where the plugin
        // must look for it.
        server.serve(REPO + "pool/main/p/proot/proot_5.1_arm.deb", deb("proot", "xz", "bin/proot", "proot binary"));

        Answer done = call("installProot");

        File proot = new File(filesDir(), "usr/bin/proot");
        assertTrue(done.toString(), done.ok);
        assertTrue(done.data.getBool("installed"));
        assertEquals(proot.getPath(), done.data.getString("path"));
        assertEquals("proot binary", new String(Files.readAllBytes(proot.toPath()), StandardCharsets.UTF_8));
        // 12 is the length of "proot binary".
        assertEquals(12, (int) done.data.getInteger("size"));
        assertEquals("rwxr-xr-x", mode(proot));
    }

    @Test
    public void installProotUsesAnInstalledBinaryOrRejectsAnIndexWithoutIt() throws IOException {
        server.serve(INDEX, text("Package: bash\nFilename: pool/main/b/bash/bash_5_arm.deb\n\n"));
        assertEquals("proot package not found in repo", call("installProot").message());

        File proot = new File(filesDir(), "usr/bin/proot");
        proot.getParentFile().mkdirs();
        Files.write(proot.toPath(), text("installed"));
        // Clearing the requests from the first call means an empty list proves the second call
        // downloaded nothing and used the existing usr/bin/proot.
        server.requested.clear();
        Answer done = call("installProot");
        assertEquals(proot.getPath(), done.data.getString("path"));
        assertTrue(server.requested.isEmpty());
    }

    @Test
    public void installAapt2ExtractsBothPackagesIntoToolsDir() throws Exception {
        // The aapt2 stanza comes first and its name starts with aapt, so matching "Package: aapt"
        // as a prefix would land on the aapt2 file.
        server.serve(INDEX, text("Package: aapt2\nFilename: pool/main/a/aapt2_arm.deb\n\n"
                + "Package: aapt\nFilename: pool/main/a/aapt_arm.deb\n\n"));
        // 4,000,000 random bits give at most 1,000,000 hex digits, roughly 1 MB of text in the xz
        // package.
        String aapt2 = new BigInteger(4_000_000, new Random(2)).toString(16); // larger than the pipes to xz
        server.serve(REPO + "pool/main/a/aapt2_arm.deb", deb("aapt2", "xz", "bin/aapt2", aapt2));
        // The gzip package carries two files, one under lib, and both must land under toolsDir
        // with their relative paths kept.
        server.serve(REPO + "pool/main/a/aapt_arm.deb",
                deb("aapt", "gzip", "bin/aapt", "aapt binary", "lib/libandroidfw.so", "lib bytes"));
        File tools = new File(filesDir(), "tools");

        Answer done = call("installAapt2", new JSObject().put("toolsDir", tools.getPath()));

        assertTrue(done.toString(), done.ok);
        assertTrue(done.data.getBool("installed"));
        assertEquals(new File(tools, "bin/aapt2").getPath(), done.data.getString("path"));
        assertArrayEquals(text(aapt2), Files.readAllBytes(new File(tools, "bin/aapt2").toPath()));
        assertArrayEquals(text("aapt binary"), Files.readAllBytes(new File(tools, "bin/aapt").toPath()));
        assertArrayEquals(text("lib bytes"), Files.readAllBytes(new File(tools, "lib/libandroidfw.so").toPath()));
        // Only the files under bin are checked for 0755; the library's mode is left unchecked.
        assertEquals("rwxr-xr-x", mode(new File(tools, "bin/aapt2")));
        assertEquals("rwxr-xr-x", mode(new File(tools, "bin/aapt")));
        // With no toolsDir the call rejects with this exact message.
        assertEquals("toolsDir required", call("installAapt2").message());
    }

    @Test
    public void downloadTermuxApkFetchesTheApkThatTheIndexNames() throws IOException {
        // The index body here is plain text, not a jar, with the APK URL listed under com.termux;
        // the test expects the plugin to take the URL from it.
        server.serve("https://f-droid.org/repo/index-v1.jar",
                text("{\"packages\": {\n  \"com.termux\": [\n    https://f-droid.org/repo/com.termux_1022.apk\n  ]\n}\n"));
        server.serve("https://f-droid.org/repo/com.termux_1022.apk", text("apk 1022"));

        Answer done = call("downloadTermuxApk");

        // The APK is saved as termux.apk in the cache directory, and the answer reports its
        // absolute path.
        File apk = new File(activity.getCacheDir(), "termux.apk");
        assertTrue(done.toString(), done.ok);
        assertEquals(apk.getAbsolutePath(), done.data.getString("path"));
        // 8 is the length of "apk 1022".
        assertEquals(8, (int) done.data.getInteger("size"));
        assertArrayEquals(text("apk 1022"), Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void downloadTermuxApkFallsBackToTheFixedApk() throws IOException {
        // An index with no packages gives no URL, so the plugin must fall back to
        // com.termux_1020.apk.
        server.serve("https://f-droid.org/repo/index-v1.jar", text("{\"packages\": {}}\n"));
        server.serve("https://f-droid.org/repo/com.termux_1020.apk", text("apk 1020"));

        Answer done = call("downloadTermuxApk");

        assertTrue(done.toString(), done.ok);
        assertArrayEquals(text("apk 1020"), Files.readAllBytes(new File(done.data.getString("path")).toPath()));
    }
}
