/*
 * Exposes a Capacitor plugin that builds a Termux-style Unix userland inside the app's private
 * files directory and then runs tools in it. The main path is install, then a worker thread, then
 * doInstall. doInstall downloads a per-ABI bootstrap zip (primary source, then mirror), unpacks it
 * into a staging directory, recreates the links listed in SYMLINKS.txt, rewrites Termux paths to
 * the app's own paths, sets mode 0755, swaps staging into place as usr, and writes environment and
 * profile files, emitting "bootstrap-progress" events along the way. The directory fields set in
 * load() are shared by every method, and isInstalling blocks a second install while one runs.
 * Other methods fetch .deb packages from the Termux repo and unpack them with a hand-written
 * ar/tar reader, create Python virtual environments, and run shell commands with the prefix on
 * PATH. Each long call calls setKeepAlive and then resolves or rejects from its own thread.
 */
package ai.runtime.chat;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Bootstrap Plugin — downloads and installs the Termux bootstrap package.
 */
@CapacitorPlugin(name = "Bootstrap")
public class BootstrapPlugin extends Plugin {

    private static final String TAG = "BootstrapPlugin";
    /**
     * The prefix that Termux packages are built for. Extraction, symlink targets, sed patching and
     * isTermuxInstalled all use it, and the first three replace it with prefixDir.
     */
    private static final String TERMUX_PREFIX = "/data/data/com.termux/files/usr";

    // Termux bootstrap archives of a fixed release
    private static final String BOOTSTRAP_URL_AARCH64 =
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-aarch64.zip";
    private static final String BOOTSTRAP_URL_ARM =
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-arm.zip";
    private static final String BOOTSTRAP_URL_X86 =
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-i686.zip";
    private static final String BOOTSTRAP_URL_X86_64 =
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-x86_64.zip";

    // Mirror copies of the same archives
    private static final String BOOTSTRAP_MIRROR_AARCH64 =
            "https://mirror.termux.dev/termux/termux-packages/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-aarch64.zip";
    private static final String BOOTSTRAP_MIRROR_ARM =
            "https://mirror.termux.dev/termux/termux-packages/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-arm.zip";
    private static final String BOOTSTRAP_MIRROR_X86 =
            "https://mirror.termux.dev/termux/termux-packages/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-i686.zip";
    private static final String BOOTSTRAP_MIRROR_X86_64 =
            "https://mirror.termux.dev/termux/termux-packages/bootstrap-2026.02.12-r1%2Bapt.android-7/bootstrap-x86_64.zip";

    /**
     * Chunk size for every copy loop in this class, and the largest single read when pulling an ar
     * member into memory.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * All path fields are null until load() runs, and every other directory is derived from this
     * one.
     */
    private String filesDir;
    /**
     * Final location of the userland, filesDir/usr. bin, lib, libexec, etc and tmp live beneath
     * it.
     */
    private String prefixDir;
    /**
     * Sibling of the prefix where the archive is unpacked and patched. A failure before the final
     * rename therefore leaves any existing usr untouched.
     */
    private String stagingDir;
    /**
     * filesDir/home. Several methods default their "home" argument to homeDir + "/home", so that
     * nested directory is the HOME those tools see.
     */
    private String homeDir;
    private String binDir;
    /**
     * Written by the install worker thread and read by getStatus and install on the plugin thread,
     * so volatile makes the change visible across threads. It is set true just before the worker
     * starts, and set false on success or in runInstall's catch.
     */
    private volatile boolean isInstalling = false;

    /**
     * Derives all paths from the app's files dir. For example, if filesDir is F, then binDir
     * becomes F/usr/bin and stagingDir becomes F/usr-staging.
     */
    @Override
    public void load() {
        filesDir = getContext().getFilesDir().getAbsolutePath();
        prefixDir = filesDir + "/usr";
        stagingDir = filesDir + "/usr-staging";
        homeDir = filesDir + "/home";
        binDir = prefixDir + "/bin";
    }

    /**
     * Check if bootstrap is already installed.
     */
    @PluginMethod
    public void getStatus(PluginCall call) {
        // Counts as installed if either bash or sh is in the final prefix. Files still in staging
        // don't count, because they only reach binDir at the rename step.
        JSObject ret = new JSObject();
        boolean installed = new File(binDir, "bash").exists() || new File(binDir, "sh").exists();
        ret.put("installed", installed);
        ret.put("prefixDir", prefixDir);
        ret.put("binDir", binDir);
        ret.put("homeDir", homeDir);
        ret.put("arch", getArch());
        // Lets the UI tell a fresh state from one where a worker started by install is still
        // running.
        ret.put("isInstalling", isInstalling);

        if (installed) {
            // Prefers bash when both shells exist, and falls back to sh.
            ret.put("shellPath", new File(binDir, "bash").exists()
                    ? binDir + "/bash" : binDir + "/sh");
        }
        call.resolve(ret);
    }

    /**
     * Install Termux bootstrap — downloads, extracts, sets up symlinks.
     */
    @PluginMethod
    public void install(PluginCall call) {
        // Rejects a second call while a worker runs. Only the worker clears the flag, on success
        // or in runInstall's catch.
        if (isInstalling) {
            call.reject("Installation already in progress");
            return;
        }
        // Only bash is checked here, unlike getStatus, which also accepts sh. A prefix with only
        // sh is therefore reinstalled.
        if (new File(binDir, "bash").exists()) {
            call.resolve(new JSObject().put("installed", true).put("message", "Already installed"));
            return;
        }

        // Keeps the call open after this method returns, so the worker thread can resolve or
        // reject it later.
        call.setKeepAlive(true);
        isInstalling = true;
        // The whole download, extract and patch sequence runs off the plugin thread. Progress
        // reaches JS through notifyListeners, not through the call.
        new Thread(() -> runInstall(call)).start();
    }

    /**
     * Wraps doInstall so that any exception clears isInstalling and rejects the call. The inner
     * try stops a throwing reject from escaping the thread.
     */
    private void runInstall(PluginCall call) {
        try {
            doInstall(call);
        } catch (Exception e) {
            Log.e(TAG, "Install failed", e);
            isInstalling = false;
            try {
                call.reject("Install failed: " + e.getMessage());
            } catch (Exception ignored) {}
        }
    }

    /**
     * Steps run in a fixed order. Links and patches are applied in staging, and only then is
     * staging renamed over the prefix. Reported percent goes 0–33 while downloading, 35–65 while
     * extracting, then 68, 75, 85, 92 and 100 at the later steps.
     */
    private void doInstall(PluginCall call) throws Exception {
        String arch = getArch();
        String[] downloadUrls = getBootstrapUrls(arch);

        sendProgress(call, "Downloading bootstrap for " + arch + "...", 0);

        // Step 1: Download bootstrap (try original, fallback to mirror)
        File zipFile = new File(getContext().getCacheDir(), "bootstrap.zip");
        // lastErr is cleared on success, so after the loop it is non-null only if every source
        // threw. In that case the last source's error is rethrown to runInstall.
        Exception lastErr = null;
        for (String url : downloadUrls) {
            try {
                // Each attempt writes the same cache file, so the mirror's download replaces any
                // partial bytes left by a failed primary.
                downloadFile(url, zipFile, (downloaded, total) -> sendDownloadProgress(call, downloaded, total));
                lastErr = null;
                break;
            } catch (Exception e) {
                lastErr = e;
                Log.w(TAG, "Download from " + url + " failed, trying next mirror...");
                sendProgress(call, "Retrying alternate source...", 5);
            }
        }
        // Stops before extraction when no source worked.
        if (lastErr != null) throw lastErr;

        // Starts the extraction phase. sendExtractProgress then moves percent from 35 up to 65.
        sendProgress(call, "Extracting bootstrap...", 35);

        // Step 2: Extract to staging directory
        File stagingFile = new File(stagingDir);
        // Staging is not emptied first, so files from an earlier failed run stay and are
        // overwritten entry by entry.
        stagingFile.mkdirs();

        // Links are collected and created only after every archive file is written.
        List<String[]> symlinks = extractBootstrap(zipFile, stagingDir,
                (processed, total) -> sendExtractProgress(call, processed, total));

        // The message reports how many link pairs SYMLINKS.txt yielded.
        sendProgress(call, "Creating symlinks (" + symlinks.size() + ")...", 68);

        // Step 3: Process symlinks.txt
        createSymlinks(symlinks, stagingDir);

        // Patching runs after the links exist, so find only sees regular files and skips the
        // links.
        sendProgress(call, "Patching paths...", 75);

        // Step 4: Replace Termux paths with app paths
        patchPaths(stagingDir);

        // Modes are set on staging before the move. The same pass repeats on the final paths after
        // the rename.
        sendProgress(call, "Setting permissions...", 85);

        // Step 5: Set executable permissions on bin/, libexec/ and lib/
        chmodRecursive(new File(stagingDir, "bin"));
        // chmodRecursive returns quietly for a missing directory, so an archive without libexec or
        // lib is fine.
        chmodRecursive(new File(stagingDir, "libexec"));
        chmodRecursive(new File(stagingDir, "lib"));

        // Step 6: Create directories
        new File(homeDir).mkdirs();

        // Next comes the destructive part: the old prefix is removed.
        sendProgress(call, "Finalizing...", 92);

        // Step 7: Move staging → prefix
        File prefixDirFile = new File(prefixDir);
        // A rename onto an existing non-empty directory fails, so any old prefix is deleted first.
        if (prefixDirFile.exists()) {
            deleteRecursive(prefixDirFile);
        }
        // renameTo reports failure with false rather than throwing. Converting that to an
        // exception sends it through runInstall's reject path. Both directories sit inside
        // filesDir.
        if (!stagingFile.renameTo(prefixDirFile)) {
            throw new RuntimeException("Failed to rename staging to prefix");
        }
        // tmp is created after the rename because the env and profile files point TMPDIR at
        // prefix/tmp.
        new File(prefixDir + "/tmp").mkdirs();

        // Step 8: Set permissions on the final prefix
        chmodRecursive(new File(prefixDir + "/bin"));
        // Only the three executable trees are covered; etc and share keep their extracted modes.
        chmodRecursive(new File(prefixDir + "/libexec"));
        // The lib tree also gets 0755, the same as bin.
        chmodRecursive(new File(prefixDir + "/lib"));

        // Step 9: Write environment file
        writeEnvFile();

        // Step 10: Write profile
        writeProfileFile();

        // Step 11: Clean up
        zipFile.delete();

        // The final event is sent and the flag cleared before resolving, so a getStatus triggered
        // by the result already sees isInstalling false.
        sendProgress(call, "Termux environment ready!", 100);
        isInstalling = false;

        // The result always names bash as the shell, since the early exit in install also keys on
        // bash.
        JSObject ret = new JSObject();
        ret.put("installed", true);
        ret.put("prefixDir", prefixDir);
        ret.put("shellPath", binDir + "/bash");
        ret.put("message", "Bootstrap installed successfully");
        call.resolve(ret);
    }

    /**
     * Download a URL to a file path.
     */
    @PluginMethod
    public void downloadFile(PluginCall call) {
        // The JS-facing overload. It validates the arguments and hands off to the private
        // downloadFile, which does the streaming. Missing arguments default to "" and are
        // rejected.
        String url = call.getString("url", "");
        String dest = call.getString("dest", "");
        if (url.isEmpty() || dest.isEmpty()) {
            call.reject("url and dest required");
            return;
        }
        // The download runs on its own thread, so the call must stay open until that thread
        // settles it.
        call.setKeepAlive(true);
        new Thread(() -> runDownloadFile(dest, url, call)).start();
    }

    private void runDownloadFile(String dest, String url, PluginCall call) {
        try {
            // getParentFile is null for a bare file name. The resulting exception is caught below
            // and becomes a reject.
            new File(dest).getParentFile().mkdirs();
            // No callback is passed, so this path emits no progress events.
            downloadFile(url, new File(dest), null);
            call.resolve(new JSObject().put("path", dest));
        } catch (Exception e) {
            try { call.reject("Download failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Extract Android asset to a file path.
     */
    @PluginMethod
    public void extractAsset(PluginCall call) {
        // Runs synchronously on the calling thread, unlike the download methods.
        String src = call.getString("src", "");
        String dest = call.getString("dest", "");
        if (src.isEmpty() || dest.isEmpty()) {
            call.reject("src and dest required");
            return;
        }
        // The try-with-resources closes the asset stream on success and on failure.
        try (InputStream in = getContext().getAssets().open(src)) {
            new File(dest).getParentFile().mkdirs();
            // Counts bytes copied; it is returned as "size".
            long total = 0;
            try (FileOutputStream out = new FileOutputStream(dest)) {
                byte[] buf = new byte[BUFFER_SIZE];
                int read;
                // The loop stops when read returns 0 or -1.
                while ((read = in.read(buf)) > 0) {
                    out.write(buf, 0, read);
                    total += read;
                }
            }
            // Resolves with the destination path and the byte count.
            call.resolve(new JSObject().put("path", dest).put("size", total));
        } catch (Exception e) {
            // Reports a missing asset and write errors the same way.
            call.reject("Extract failed: " + e.getMessage());
        }
    }

    /**
     * Fix permissions in prefix directory (chmod +x bin files).
     */
    @PluginMethod
    public void fixPermissions(PluginCall call) {
        // Reapplies modes and shebang rewrites to an existing prefix without reinstalling.
        try {
            chmodRecursive(new File(prefixDir + "/bin"));
            chmodRecursive(new File(prefixDir + "/libexec"));
            chmodRecursive(new File(prefixDir + "/lib"));
            File etc = new File(prefixDir + "/etc");
            // etc is only handled when it exists; chmodRecursive would also return quietly on its
            // own.
            if (etc.exists()) chmodRecursive(etc);
            // Only direct children of bin are rewritten; libexec is not revisited here.
            patchShebangs(prefixDir + "/bin");
            // Resolves with fixed true, since per-file chmod and shebang failures are only logged.
            call.resolve(new JSObject().put("fixed", true));
        } catch (Exception e) {
            call.reject("Fix permissions failed: " + e.getMessage());
        }
    }

    // --- Internal: ZIP Extraction ---

    public interface ProgressCallback {
        /**
         * total is the server's Content-Length, or -1 when the server doesn't send one.
         */
        void onProgress(long downloaded, long total);
    }

    /**
     * Streams the response to dest, overwriting it. HttpURLConnection's getInputStream throws for
     * error statuses, so those fail the call.
     */
    private void downloadFile(String url, File dest, ProgressCallback callback) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(60000);
        conn.setRequestProperty("Accept-Language", "en-US,en");
        conn.connect();

        // -1 when the length is unknown; sendDownloadProgress then reports 0%.
        int total = conn.getContentLength();
        try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream out = new FileOutputStream(dest)) {

            byte[] buf = new byte[BUFFER_SIZE];
            long downloaded = 0;
            long lastProgress = 0;
            int read;
            // Copies until end of stream.
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                downloaded += read;
                long now = System.currentTimeMillis();
                // Throttles callbacks to one per 500 ms. lastProgress starts at 0, so the first
                // chunk always reports.
                if (callback != null && (now - lastProgress) > 500) {
                    callback.onProgress(downloaded, total);
                    lastProgress = now;
                }
            }
            // Flushes before the streams close at the end of the try-with-resources.
            out.flush();
        } finally {
            // Disconnects even when the connection or the copy throws.
            conn.disconnect();
        }
    }

    public interface ExtractCallback {
        /**
         * processed counts zip entries of every kind; total is the zip's entry count.
         */
        void onProgress(int processed, int total);
    }

    /**
     * Opens the zip twice. ZipFile is used only for the entry count that sizes progress, and
     * ZipInputStream then streams the entries in archive order.
     */
    private List<String[]> extractBootstrap(File zipFile, String destDir, ExtractCallback callback) throws Exception {
        List<String[]> symlinks = new ArrayList<>();
        java.util.zip.ZipFile zf = new java.util.zip.ZipFile(zipFile);
        // Includes directories and SYMLINKS.txt, matching how processed is counted.
        int totalEntries = zf.size();
        zf.close();

        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            int processed = 0;

            while ((entry = zis.getNextEntry()) != null) {
                String name = entry.getName();

                // This entry is never written to disk; its lines become target/link pairs.
                if (name.equals("SYMLINKS.txt")) {
                    // Parse symlinks for later creation
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(zis));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Format: "target←linkPath"
                        String[] parts = line.split("←");
                        if (parts.length == 2) {
                            // Targets are rewritten to prefixDir, not to staging, because links
                            // are only resolved once staging has become the prefix. For example,
                            // TERMUX_PREFIX + "/bin/x" becomes prefixDir + "/bin/x".
                            String target = parts[0].replace(TERMUX_PREFIX, prefixDir);
                            // The link path is relative to the archive root, so it is placed under
                            // staging.
                            String linkPath = destDir + "/" + parts[1];
                            symlinks.add(new String[]{ target, linkPath });
                        }
                    }
                } else {
                    // The entry name is joined under destDir as is.
                    File destFile = new File(destDir, name);
                    if (entry.isDirectory()) {
                        // Directory entries only create the directory, and files also create their
                        // parents. The archive therefore needn't list directories before their
                        // contents.
                        destFile.mkdirs();
                    } else {
                        File parent = destFile.getParentFile();
                        if (parent != null) parent.mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(destFile)) {
                            byte[] buffer = new byte[BUFFER_SIZE];
                            int len;
                            // zis.read returns -1 at the end of the current entry, which ends the
                            // copy.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                }

                // Counts every entry. Callbacks fire every 50, so 1,230 entries give 24 reports
                // and the last 30 are never reported.
                processed++;
                if (callback != null && processed % 50 == 0) {
                    callback.onProgress(processed, totalEntries);
                }
                // Moves to the next entry even if the reader above stopped mid-entry.
                zis.closeEntry();
            }
        }
        return symlinks;
    }

    /**
     * Each pair is handled on its own. A failure is logged and skipped, so one bad link never
     * aborts the install.
     */
    private void createSymlinks(List<String[]> symlinks, String destDir) {
        for (String[] link : symlinks) {
            try {
                String target = link[0];
                String linkPath = link[1];
                File linkFile = new File(linkPath);
                File parent = linkFile.getParentFile();
                // Creates the parent because SYMLINKS.txt can name links in directories the
                // archive has no files for.
                if (parent != null && !parent.exists()) parent.mkdirs();
                // Os.symlink fails when the path exists, so an existing file at that path is
                // removed first.
                if (linkFile.exists()) linkFile.delete();
                // The target is stored verbatim. Links stay dangling until staging is renamed to
                // prefixDir.
                android.system.Os.symlink(target, linkPath);
            } catch (Exception e) {
                Log.w(TAG, "Symlink failed: " + link[1] + " -> " + link[0] + ": " + e.getMessage());
            }
        }
    }

    /**
     * Builds one sed script of three substitutions applied in order. The longer usr and home paths
     * go before the bare package dir; otherwise ".../com.termux/files/usr/bin" would become
     * filesDir + "/files/usr/bin" instead of prefixDir + "/bin".
     */
    private void patchPaths(String stagingDir) {
        // Replace Termux paths with our app paths in the text files below the staging dir
        String replacements = "s|" + TERMUX_PREFIX + "|" + prefixDir + "|g;"
            + "s|/data/data/com.termux/files/home|" + homeDir + "|g;"
            + "s|/data/data/com.termux|" + filesDir + "|g";

        try {
            // Find all text files in usr/ and patch them
            ProcessBuilder pb = new ProcessBuilder("find", stagingDir, "-type", "f",
                    "-not", "-name", "*.so", "-not", "-name", "*.elf",
                    "-not", "-name", "*.pyc", "-not", "-name", "*.a",
                    "-size", "-512k");
            // Stderr is merged, and all output is read before waitFor, so find can't block on a
            // full pipe.
            pb.redirectErrorStream(true);
            Process p = pb.start();
            java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            String line;
            List<String> files = new ArrayList<>();
            while ((line = reader.readLine()) != null) files.add(line);
            // The whole list is collected before any file is edited.
            p.waitFor();

            for (String file : files) {
                try {
                    // Programs keep their bytes: a path of another length would break them
                    byte[] magic = new byte[4];
                    try (FileInputStream fis = new FileInputStream(file)) {
                        // A short read leaves the missing bytes zero, so files under 4 bytes fall
                        // through to sed.
                        fis.read(magic);
                    }
                    // The ELF magic check runs on every listed file, so binaries whose names lack
                    // an excluded suffix are still left alone.
                    if (magic[0] == 0x7f && magic[1] == 'E' && magic[2] == 'L' && magic[3] == 'F') continue;
                    // Each file is edited in place. sed's exit status is ignored.
                    new ProcessBuilder("sed", "-i", replacements, file).start().waitFor();
                } catch (Exception e) {
                    // One unreadable file doesn't stop the rest.
                    Log.w(TAG, "Patch failed for " + file + ": " + e.getMessage());
                }
            }

            // Patch script shebangs
            patchShebangs(stagingDir + "/bin");
            // bin is always attempted, because patchShebangs returns on a missing directory;
            // libexec is checked here first.
            if (new File(stagingDir + "/libexec").exists()) {
                patchShebangs(stagingDir + "/libexec");
            }
            // Patch etc/ld.so.conf
            new ProcessBuilder("sed", "-i",
                    "s|" + TERMUX_PREFIX + "|" + prefixDir + "|g",
                    stagingDir + "/etc/ld.so.conf").start().waitFor();
        } catch (Exception e) {
            // Errors are logged, never thrown, so the install goes on to set permissions.
            Log.w(TAG, "Path patching error: " + e.getMessage());
        }
    }

    /**
     * Only direct children of dirPath are examined. Subdirectories are skipped, not searched.
     */
    private void patchShebangs(String dirPath) {
        // Replace #!/data/data/com.termux/files/usr/bin/bash with #!/system/bin/sh
        File dir = new File(dirPath);
        // A missing path or a plain file does nothing.
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error.
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) continue;
            try {
                // Only the first 256 bytes are read, so a longer first line is cut at that limit.
                byte[] head = new byte[256];
                FileInputStream fis = new FileInputStream(f);
                int n = fis.read(head);
                fis.close();
                // n below 2 also covers an empty file, where read returns -1.
                if (n < 2 || head[0] != '#' || head[1] != '!') continue;
                // Decodes with the platform default charset and keeps the text up to the first
                // newline.
                String firstLine = new String(head, 0, n).split("\n")[0];
                // Point sh/bash shebangs at /system/bin/sh
                String patched = firstLine.replaceAll(
                        "/data/data/com\\.termux/files/usr/bin/(sh|bash)",
                        "/system/bin/sh");
                // Also catch shebangs pointing into this app's own prefix
                patched = patched.replaceAll(
                        "/data/user/0/ai\\.z\\.chat/files/usr/bin/(sh|bash)",
                        "/system/bin/sh");
                if (!patched.equals(firstLine)) {
                    // Rewrite the first line in place with sed
                    new ProcessBuilder("sed", "-i", "1s|" + firstLine + "|" + patched + "|",
                            f.getAbsolutePath()).start().waitFor();
                    // Logs each file that sed was run on.
                    Log.i(TAG, "Patched shebang: " + f.getName() + " → " + patched);
                }
            } catch (Exception e) {
                // A failure is logged and the loop moves to the next file.
                Log.w(TAG, "Shebang patch failed for " + f.getName() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Gives every file and directory below dir mode 0755, meaning owner rwx and others r-x.
     * Directories need x to be traversed.
     */
    private void chmodRecursive(File dir) {
        if (!dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            try {
                if (f.isDirectory()) {
                    // A directory gets its own mode before its contents are visited.
                    android.system.Os.chmod(f.getAbsolutePath(), 0755);
                    chmodRecursive(f);
                } else {
                    android.system.Os.chmod(f.getAbsolutePath(), 0755);
                }
            } catch (Exception e) {
                // A failed chmod on one path is logged and the walk continues.
                Log.w(TAG, "chmod failed: " + f.getAbsolutePath() + ": " + e.getMessage());
            }
        }
    }

    /**
     * Children are deleted first, because File.delete fails on a non-empty directory. Each
     * delete's result is ignored.
     */
    private void deleteRecursive(File f) {
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) deleteRecursive(child);
            }
        }
        f.delete();
    }

    /**
     * Writes plain KEY=VALUE lines without export. PATH holds only binDir. Failures are logged,
     * not thrown, so the install still finishes.
     */
    private void writeEnvFile() {
        try {
            File envFile = new File(prefixDir + "/etc/termux.env");
            envFile.getParentFile().mkdirs();
            java.io.FileWriter fw = new java.io.FileWriter(envFile);
            fw.write("HOME=" + homeDir + "\n");
            fw.write("PREFIX=" + prefixDir + "\n");
            // Only binDir is listed; the profile file written next sets the same value.
            fw.write("PATH=" + binDir + "\n");
            fw.write("TMPDIR=" + prefixDir + "/tmp\n");
            fw.write("TERM=xterm-256color\n");
            fw.write("LANG=en_US.UTF-8\n");
            fw.write("BOOTSTRAP=zaichat\n");
            fw.close();
        } catch (Exception e) {
            Log.w(TAG, "Failed to write env file: " + e.getMessage());
        }
    }

    /**
     * Writes the same values as export lines, plus tools and projects paths and a prompt. It is
     * marked executable for all users.
     */
    private void writeProfileFile() {
        try {
            File profileDir = new File(prefixDir + "/etc/profile.d");
            profileDir.mkdirs();
            File profile = new File(profileDir, "zai-chat.sh");
            java.io.FileWriter fw = new java.io.FileWriter(profile);
            fw.write("export HOME=" + homeDir + "\n");
            fw.write("export PREFIX=" + prefixDir + "\n");
            fw.write("export PATH=" + binDir + "\n");
            fw.write("export TMPDIR=" + prefixDir + "/tmp\n");
            fw.write("export TERM=xterm-256color\n");
            fw.write("export LANG=en_US.UTF-8\n");
            fw.write("export ANDROID_HOME=" + filesDir + "/tools\n");
            fw.write("export PROJECTS=" + filesDir + "/projects\n");
            // The Java escape writes PS1='\$ ' into the file.
            fw.write("export PS1='\\$ '\n");
            fw.close();
            // The second argument false applies execute to everyone, not just the owner.
            profile.setExecutable(true, false);
        } catch (Exception e) {
            Log.w(TAG, "Failed to write profile: " + e.getMessage());
        }
    }

    // --- Architecture detection ---

    private String getArch() {
        // The first ABI is the device's preferred one. Any value not listed, including arm64-v8a,
        // maps to aarch64. x86 maps to i686 to match the archive names.
        String abi = Build.SUPPORTED_ABIS[0];
        switch (abi) {
            case "armeabi-v7a": return "arm";
            case "x86_64": return "x86_64";
            case "x86": return "i686";
            default: return "aarch64";
        }
    }

    /** Primary download URL first, then its mirror. */
    private String[] getBootstrapUrls(String arch) {
        // Returns the primary release URL first, then the mirror, which is the order doInstall
        // tries them.
        switch (arch) {
            case "aarch64": return new String[]{ BOOTSTRAP_URL_AARCH64, BOOTSTRAP_MIRROR_AARCH64 };
            case "arm": return new String[]{ BOOTSTRAP_URL_ARM, BOOTSTRAP_MIRROR_ARM };
            case "x86_64": return new String[]{ BOOTSTRAP_URL_X86_64, BOOTSTRAP_MIRROR_X86_64 };
            case "i686": return new String[]{ BOOTSTRAP_URL_X86, BOOTSTRAP_MIRROR_X86 };
            // Unreachable with getArch's outputs, but it keeps any other value on the aarch64
            // archives.
            default: return new String[]{ BOOTSTRAP_URL_AARCH64, BOOTSTRAP_MIRROR_AARCH64 };
        }
    }

    /**
     * Swaps the host prefix and keeps the rest of the path unchanged.
     */
    private String getMirrorUrl(String originalUrl) {
        return originalUrl.replace(
                "https://github.com/termux/",
                "https://mirror.termux.dev/termux/");
    }

    /**
     * Progress goes out as a plugin event to every JS listener of "bootstrap-progress", not
     * through the call. percent is the overall 0–100 figure.
     */
    private void sendProgress(PluginCall call, String message, int percent) {
        JSObject data = new JSObject();
        data.put("message", message);
        data.put("percent", percent);
        notifyListeners("bootstrap-progress", data);
    }

    // --- Bootstrap Package Manager Methods ---

    /**
     * Run hermes (Hermes Agent / hermes-agent) in the bootstrap environment.
     * Params: command (string), home (string), venv? (string)
     * Returns: { output, exitCode, ok }
     */
    @PluginMethod
    public void hermesExec(PluginCall call) {
        // The work runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runHermesExec(call)).start();
    }

    private void runHermesExec(PluginCall call) {
        try {
            String command = call.getString("command", "");
            // The default home is homeDir/home, and the default venv below it is the same
            // home/hermes-venv that runInstallHermes creates.
            String home = call.getString("home", homeDir + "/home");
            String venv = call.getString("venv", home + "/hermes-venv");
            // Validation happens on the worker thread, after keepAlive was set.
            if (command.isEmpty()) { call.reject("command required"); return; }

            String hermesBin = venv + "/bin/hermes";
            // Checks only that the hermes file exists in the venv's bin.
            if (!new File(hermesBin).exists()) {
                call.reject("Hermes not installed");
                return;
            }

            // The command text is appended after a space and parsed by sh, so it can carry several
            // arguments.
            ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c",
                hermesBin + " " + command);
            pb.environment().put("HOME", home);
            // Lookup order is venv bin, then prefix bin, then /system/bin.
            pb.environment().put("PATH", venv + "/bin:" + prefixDir + "/bin:/system/bin");
            pb.environment().put("ANDROID_API_LEVEL", String.valueOf(Build.VERSION.SDK_INT));
            pb.environment().put("TERMUX_HOME", home);
            // Stderr is merged into the single output string.
            pb.redirectErrorStream(true);

            Process p = pb.start();
            // Output is drained before waitFor, so the child can't stall on a full pipe.
            String out = drainProcess(p);
            int exit = p.waitFor();

            // A non-zero exit still resolves, with ok false. runBootstrapCommand, by contrast,
            // throws.
            call.resolve(new JSObject()
                .put("output", out)
                .put("exitCode", exit)
                .put("ok", exit == 0));
        } catch (Exception e) {
            try { call.reject("hermesExec failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Download Termux APK from F-Droid.
     * Returns: { path, size }
     */
    @PluginMethod
    public void downloadTermuxApk(PluginCall call) {
        // The download runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runDownloadTermuxApk(call)).start();
    }

    /**
     * Scans the fetched text line by line and uses the first whole trimmed line that contains the
     * package id and ends with ".apk". Without one it falls back to a fixed APK URL.
     */
    private void runDownloadTermuxApk(PluginCall call) {
        try {
            // Try F-Droid repo to get latest Termux
            String apkUrl = null;
            String json = downloadToString("https://f-droid.org/repo/index-v1.jar");
            // Look for a Termux APK entry in the index
            for (String line : json.split("\n")) {
                if (line.contains("com.termux") && line.endsWith(".apk")) {
                    apkUrl = line.trim(); break;
                }
            }
            // Fallback: known version
            if (apkUrl == null) apkUrl = "https://f-droid.org/repo/com.termux_1020.apk";

            // The cache copy is overwritten on every call.
            File dest = new File(getContext().getCacheDir(), "termux.apk");
            downloadFile(apkUrl, dest, null);
            // size is the file length after download.
            call.resolve(new JSObject().put("path", dest.getAbsolutePath()).put("size", dest.length()));
        } catch (Exception e) {
            try { call.reject("Download failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Set up a Python virtual environment.
     * Params: prefix? (string), home? (string), venv? (string)
     * Returns: { ok, venv, python, pip }
     */
    @PluginMethod
    public void setupVirtualEnv(PluginCall call) {
        // The work runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runSetupVirtualEnv(call)).start();
    }

    private void runSetupVirtualEnv(PluginCall call) {
        try {
            // Defaults: prefix is prefixDir, home is homeDir/home, and venv is
            // filesDir/venv/default.
            call.resolve(setupVirtualEnvInternal(
                    call.getString("prefix", prefixDir),
                    call.getString("home", homeDir + "/home"),
                    call.getString("venv", filesDir + "/venv/default")));
        } catch (Exception e) {
            try { call.reject("setupVirtualEnv failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Install or locate the proot binary.
     */
    @PluginMethod
    public void installProot(PluginCall call) {
        call.setKeepAlive(true);
        new Thread(() -> runInstallProot(call)).start();
    }

    /**
     * Tries three sources in order: an existing bin/proot, a libproot.so in the native library dir
     * (returned by path, not copied), then a download from the repo index.
     */
    private void runInstallProot(PluginCall call) {
        try {
            String arch = getArch();
            // First check if proot exists in bin/
            String prootPath = binDir + "/proot";
            File prootBin = new File(prootPath);
            if (prootBin.exists()) {
                // The mode is reapplied to an existing binary; a chmod failure is ignored.
                try { android.system.Os.chmod(prootPath, 0755); } catch (Exception ignored) {}
                call.resolve(new JSObject().put("installed", true).put("path", prootPath));
                return;
            }

            // If proot is bundled in native lib dir
            try {
                // Failures while probing the native library dir are ignored, and the code falls
                // through to downloading.
                String nativeLibDir = getContext().getApplicationInfo().nativeLibraryDir;
                File nativeProot = new File(nativeLibDir, "libproot.so");
                if (nativeProot.exists()) {
                    call.resolve(new JSObject()
                        .put("installed", true)
                        .put("path", nativeProot.getAbsolutePath())
                        .put("bundled", true));
                    return;
                }
            } catch (Exception ignored) {}

            // Download from Termux repo
            String baseUrl = "https://packages.termux.dev/apt/termux-main/dists/stable/main/binary-" + arch + "/Packages";
            // Logs the index URL, which embeds the arch from getArch.
            Log.i(TAG, "Fetching package index: " + baseUrl);

            // The Packages index is stanzas separated by blank lines. The first stanza containing
            // "Package: proot" that has a Filename field supplies the path.
            String packagesContent = downloadToString(baseUrl);
            String prootUrl = null;
            for (String entry : packagesContent.split("\n\n")) {
                if (entry.contains("Package: proot")) {
                    for (String line : entry.split("\n")) {
                        if (line.startsWith("Filename:")) {
                            // substring(9) drops the nine characters of "Filename:".
                            prootUrl = line.substring(9).trim();
                        }
                    }
                    // Stops scanning once a stanza yields a Filename.
                    if (prootUrl != null) break;
                }
            }

            if (prootUrl == null) {
                call.reject("proot package not found in repo");
                return;
            }

            // Filename is relative to the repo root, so it is appended to the base.
            String fullUrl = "https://packages.termux.dev/apt/termux-main/" + prootUrl;
            Log.i(TAG, "Downloading proot: " + fullUrl);

            File debFile = new File(getContext().getCacheDir(), "proot.deb");
            downloadFile(fullUrl, debFile, null);
            Log.i(TAG, "Extracting proot binary from .deb...");

            // Returns null when no data.tar member exists or no tar entry matches the name.
            byte[] binaryData = extractBinaryFromDeb(debFile, "proot");
            if (binaryData == null) {
                call.reject("Failed to extract proot binary from .deb");
                debFile.delete();
                return;
            }

            // bin may not exist yet if the bootstrap isn't installed.
            new File(binDir).mkdirs();
            FileOutputStream fos = new FileOutputStream(prootBin);
            fos.write(binaryData);
            fos.close();
            // The binary must be executable before it can be run from bin.
            android.system.Os.chmod(prootPath, 0755);
            debFile.delete();

            Log.i(TAG, "proot installed: " + prootPath + " (" + binaryData.length + " bytes)");
            // size is the number of bytes written.
            call.resolve(new JSObject()
                .put("installed", true)
                .put("path", prootPath)
                .put("size", binaryData.length));
        } catch (Exception e) {
            Log.e(TAG, "installProot failed", e);
            try { call.reject("installProot failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Check if Termux app is installed on the device.
     * Returns: { installed, prefix }
     */
    @PluginMethod
    public void isTermuxInstalled(PluginCall call) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent.
            getContext().getPackageManager().getPackageInfo("com.termux", 0);
            call.resolve(new JSObject()
                    .put("installed", true)
                    .put("prefix", TERMUX_PREFIX));
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            call.resolve(new JSObject().put("installed", false).put("prefix", ""));
        } catch (Exception e) {
            // Other errors still resolve, with installed false and the message; this method never
            // rejects.
            call.resolve(new JSObject().put("installed", false).put("error", e.getMessage()));
        }
    }

    /**
     * Open the Termux F-Droid page.
     * Returns: { opened }
     */
    @PluginMethod
    public void openTermuxPage(PluginCall call) {
        try {
            // Opens the F-Droid page with a plain ACTION_VIEW intent.
            Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(
                    "https://f-droid.org/en/packages/com.termux/"));
            getContext().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (Exception e) {
            call.reject("Failed to open: " + e.getMessage());
        }
    }

    /**
     * Run a command in Termux via RUN_COMMAND intent.
     * Returns: { sent, output }
     */
    @PluginMethod
    public void runInTermux(PluginCall call) {
        // Runs synchronously on the calling thread.
        String command = call.getString("command", "");
        if (command.isEmpty()) { call.reject("No command"); return; }

        try {
            // Sends Termux's RUN_COMMAND broadcast with bash as the program and "-c " + command as
            // one arguments string extra. The command runs inside Termux, not here.
            ProcessBuilder pb = new ProcessBuilder(
                    "/system/bin/am", "broadcast",
                    "--user", "0",
                    "-n", "com.termux/com.termux.app.TermuxOpenReceiver",
                    "-a", "com.termux.RUN_COMMAND",
                    "--es", "com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/bash",
                    "--es", "com.termux.RUN_COMMAND_ARGUMENTS", "-c " + command,
                    "--ez", "com.termux.RUN_COMMAND_BACKGROUND", "false",
                    "--es", "com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            StringBuilder out = new StringBuilder();
            java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) out.append(line).append("\n");
            // Waits at most two seconds and ignores the result. "sent" is true whenever am started
            // without throwing.
            p.waitFor(2, java.util.concurrent.TimeUnit.SECONDS);
            call.resolve(new JSObject()
                .put("sent", true)
                .put("output", out.toString()));
        } catch (Exception e) {
            call.reject("Termux command failed: " + e.getMessage());
        }
    }

    /**
     * Install aapt2 into toolsDir from the Termux repo.
     * Params: toolsDir (string path)
     * Returns: { installed, path }
     */
    @PluginMethod
    public void installAapt2(PluginCall call) {
        // The work runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runInstallAapt2(call)).start();
    }

    private void runInstallAapt2(PluginCall call) {
        try {
            String arch = getArch();
            // toolsDir is required, and the packages unpack beneath it.
            String toolsDir = call.getString("toolsDir", "");
            if (toolsDir.isEmpty()) { call.reject("toolsDir required"); return; }

            // Check if already installed
            File aapt2Bin = new File(toolsDir, "bin/aapt2");
            // Only bin/aapt2 is checked; aapt is not needed for the short-circuit.
            if (aapt2Bin.exists()) {
                call.resolve(new JSObject().put("installed", true).put("path", aapt2Bin.getAbsolutePath()));
                return;
            }

            // Download package index
            String indexUrl = "https://packages.termux.dev/apt/termux-main/dists/stable/main/binary-" + arch + "/Packages";
            String content = downloadToString(indexUrl);

            // Parse for both aapt2 and aapt
            String[] toFind = {"aapt2", "aapt"};
            // Insertion order sets the download order. containsKey keeps the first stanza found
            // for each name.
            java.util.LinkedHashMap<String, String> pkgUrls = new java.util.LinkedHashMap<>();
            for (String block : content.split("\n\n")) {
                for (String pkg : toFind) {
                    // The trailing newline keeps names apart: "Package: aapt\n" can't match a
                    // stanza whose line reads "Package: aapt2\n".
                    if (block.contains("Package: " + pkg + "\n") && !pkgUrls.containsKey(pkg)) {
                        String filename = null;
                        for (String line : block.split("\n")) {
                            if (line.startsWith("Filename:")) filename = line.substring(9).trim();
                        }
                        if (filename != null) pkgUrls.put(pkg, "https://packages.termux.dev/apt/termux-main/" + filename);
                        // A stanza belongs to one package, so it stops testing other names.
                        break;
                    }
                }
                // Scanning stops once both packages are found.
                if (pkgUrls.size() >= 2) break;
            }

            // Rejects only when neither is found. If only one is found, that one is installed.
            if (pkgUrls.isEmpty()) { call.reject("aapt2 package not found in repo"); return; }

            // Create directories
            new File(toolsDir + "/bin").mkdirs();
            // Creates lib and share/aapt2 up front, ahead of the per-package extraction.
            new File(toolsDir + "/lib").mkdirs();
            new File(toolsDir + "/share/aapt2").mkdirs();

            // Download each package and extract it into toolsDir
            for (java.util.Map.Entry<String, String> e : pkgUrls.entrySet()) {
                String url = e.getValue();
                Log.i(TAG, "Downloading " + e.getKey() + ": " + url);
                // Each .deb is named after its package in the cache and removed after extraction.
                File debFile = new File(getContext().getCacheDir(), e.getKey() + ".deb");
                downloadFile(url, debFile, null);
                Log.i(TAG, "Extracting " + e.getKey() + " from .deb...");
                // extractDebToDir strips the Termux usr prefix, so the files land at toolsDir/bin,
                // toolsDir/lib and so on.
                extractDebToDir(debFile, new File(toolsDir));
                debFile.delete();
            }

            // Success is judged by whether bin/aapt2 exists after extraction. The chmod calls are
            // best-effort.
            if (aapt2Bin.exists()) {
                try { android.system.Os.chmod(aapt2Bin.getAbsolutePath(), 0755); } catch (Exception ignored) {}
                File aaptBin = new File(toolsDir, "bin/aapt");
                if (aaptBin.exists()) try { android.system.Os.chmod(aaptBin.getAbsolutePath(), 0755); } catch (Exception ignored) {}
                call.resolve(new JSObject().put("installed", true).put("path", aapt2Bin.getAbsolutePath()));
            } else {
                // Rejects when neither package supplied bin/aapt2.
                call.reject("aapt2 binary not found after extraction");
            }
        } catch (Exception e) {
            Log.e(TAG, "installAapt2 failed", e);
            try { call.reject("installAapt2 failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Install packages into a virtual environment with its pip.
     */
    @PluginMethod
    public void venvPipInstall(PluginCall call) {
        // The work runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runVenvPipInstall(call)).start();
    }

    /**
     * packages is appended unquoted, so it can hold several names and pip flags.
     * runBootstrapCommand throws on a non-zero exit, so resolve is only reached on success, and ok
     * is always true.
     */
    private void runVenvPipInstall(PluginCall call) {
        try {
            String prefix = call.getString("prefix", prefixDir);
            String home = call.getString("home", homeDir + "/home");
            String venv = call.getString("venv", filesDir + "/venv/default");
            String packages = call.getString("packages", "");
            if (packages.trim().isEmpty()) {
                call.reject("packages required");
                return;
            }
            String venvPip = venv + "/bin/pip";
            // Needs a venv made by setupVirtualEnv; it is not created here.
            if (!new File(venvPip).exists()) {
                call.reject("venv pip not found. Run setupVirtualEnv first.");
                return;
            }
            String output = runBootstrapCommand(
                    prefix,
                    home,
                    "\"" + venvPip + "\" install --prefer-binary " + packages);
            call.resolve(new JSObject().put("ok", true).put("output", output));
        } catch (Exception e) {
            try { call.reject("venvPipInstall failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    /**
     * Create isolated Python virtual environment.
     */
    private JSObject setupVirtualEnvInternal(String prefixDirPath, String home, String venv) throws Exception {
        // Requires pkg or apt in the prefix. It installs the Python toolchain when python3 is
        // absent, creates the venv when its pip is absent, and then always upgrades pip,
        // setuptools and wheel. Each runBootstrapCommand throws on failure.
        new File(venv).getParentFile().mkdirs();
        String pkg = prefixDirPath + "/bin/pkg";
        String apt = prefixDirPath + "/bin/apt";
        String python3 = prefixDirPath + "/bin/python3";
        if (!new File(pkg).exists() && !new File(apt).exists())
            throw new RuntimeException("Bootstrap tools missing. Install internal dev environment first.");
        if (!new File(python3).exists()) {
            // pkg is preferred when both exist, and the chosen tool is run through sh.
            String manager = new File(pkg).exists() ? pkg : apt;
            runBootstrapCommand(prefixDirPath, home, "sh \"" + manager + "\" install -y python clang rust make pkg-config libffi openssl");
        }
        // Checked again because a successful package install doesn't by itself guarantee python3.
        if (!new File(python3).exists()) throw new RuntimeException("python3 unavailable after install");

        String venvPython = venv + "/bin/python";
        String venvPip = venv + "/bin/pip";
        // Skipped when the venv's pip already exists, so repeat calls reuse the venv.
        if (!new File(venvPip).exists()) runBootstrapCommand(prefixDirPath, home, "\"" + python3 + "\" -m venv \"" + venv + "\"");
        if (!new File(venvPip).exists()) throw new RuntimeException("Failed to create Python venv");
        // The upgrade runs on every call, including for an existing venv.
        runBootstrapCommand(prefixDirPath, home, "\"" + venvPip + "\" install --upgrade pip setuptools wheel");
        return new JSObject()
                .put("ok", true).put("venv", venv).put("python", venvPython).put("pip", venvPip);
    }

    /**
     * Install hermes-agent into its own Python virtual environment.
     */
    @PluginMethod
    public void installHermes(PluginCall call) {
        // The work runs on its own thread, so the call stays open.
        call.setKeepAlive(true);
        new Thread(() -> runInstallHermes(call)).start();
    }

    /**
     * The venv is always home/hermes-venv and can't be chosen by the caller, which matches
     * runHermesExec's default. An existing hermes binary short-circuits the call.
     */
    private void runInstallHermes(PluginCall call) {
        try {
            String prefix = call.getString("prefix", prefixDir);
            String home = call.getString("home", homeDir + "/home");
            String hermesDir = home + "/.hermes";
            String venv = home + "/hermes-venv";
            new File(hermesDir).mkdirs();

            String hermesPath = venv + "/bin/hermes";
            if (new File(hermesPath).exists()) {
                call.resolve(new JSObject().put("installed", true).put("path", hermesPath).put("venv", venv));
                return;
            }
            JSObject venvResult = setupVirtualEnvInternal(prefix, home, venv);
            String pip = venvResult.getString("pip");
            // pip comes from setupVirtualEnvInternal's result and is checked on disk.
            if (pip == null || !new File(pip).exists()) {
                call.reject("Failed to prepare internal virtual environment");
                return;
            }
            // && makes the install depend on the upgrade. A non-zero exit throws, so the check
            // below only catches a zero exit that left no binary.
            String installOutput = runBootstrapCommand(prefix, home,
                    "\"" + pip + "\" install --upgrade pip setuptools wheel && \"" + pip + "\" install --prefer-binary hermes-agent");

            if (!new File(hermesPath).exists()) {
                // Includes at most the first 800 characters of output in the message.
                call.reject("hermes-agent installation failed: " + installOutput.substring(0, Math.min(800, installOutput.length())));
                return;
            }

            Log.i(TAG, "Hermes agent installed at " + venv + "/bin/hermes");
            call.resolve(new JSObject()
                    .put("installed", true)
                    .put("path", venv + "/bin/hermes")
                    .put("venv", venv)
                    .put("dir", hermesDir));
        } catch (Exception e) {
            Log.e(TAG, "installHermes failed", e);
            try { call.reject("installHermes failed: " + e.getMessage()); } catch (Exception ignored) {}
        }
    }

    // --- Utility methods ---

    /** Run a command in bootstrap env. */
    private String runBootstrapCommand(String prefix, String home, String command) throws Exception {
        // Exports PREFIX, HOME, LD_LIBRARY_PATH, PATH and ANDROID_API_LEVEL, then runs command
        // only if the export succeeded. With prefix /x, PATH becomes "/x/bin:/system/bin:"
        // followed by the inherited PATH, expanded by the shell.
        String withEnv =
                "export PREFIX=\"" + prefix + "\" HOME=\"" + home + "\" " +
                "LD_LIBRARY_PATH=\"" + prefix + "/lib\" " +
                "PATH=\"" + prefix + "/bin:/system/bin:$PATH\" " +
                "ANDROID_API_LEVEL=\"" + Build.VERSION.SDK_INT + "\" && " + command;
        ProcessBuilder pb = new ProcessBuilder("/system/bin/sh", "-c", withEnv);
        // Merges stderr so failure output ends up in the exception message.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Drained before waitFor so the child never blocks on a full pipe.
        String output = drainProcess(p);
        p.waitFor();
        int code = p.exitValue();
        // A non-zero exit throws with the full output, and callers rely on that instead of
        // checking results.
        if (code != 0) throw new RuntimeException("cmd failed(" + code + "): " + output);
        return output;
    }

    /**
     * Reads with the platform charset and rejoins lines with "\n", so CRLF becomes LF and a
     * trailing newline is always added. Error statuses make getInputStream throw.
     */
    private String downloadToString(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000); conn.setReadTimeout(30000);
        java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line).append("\n");
        reader.close(); conn.disconnect();
        return sb.toString();
    }

    /** Drain process output into UTF-8 string. */
    private String drainProcess(Process p) throws Exception {
        // Reads until end of stream and decodes the collected bytes as UTF-8.
        InputStream is = p.getInputStream();
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] tmp = new byte[BUFFER_SIZE]; int n;
        while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
        return buf.toString("UTF-8");
    }

    /** Extract a binary file from a .deb archive without ar/dpkg-deb tools.
     * .deb = ar(.tar.xz/gz) → extract inner tar → find binary by name.
     * xz is decompressed with the xz command, gzip in memory. */
    private byte[] extractBinaryFromDeb(File debFile, String binaryName) throws Exception {
        // Walks the ar archive: an 8-byte magic, then members with 60-byte headers (name in bytes
        // 0–15, decimal size in 48–57) and data padded to even length. A 1,001-byte member is
        // therefore skipped as 1,002.
        FileInputStream fis = new FileInputStream(debFile);
        byte[] magic = new byte[8];
        if (fis.read(magic) != 8 || !(new String(magic).equals("!<arch>\n"))) {
            fis.close(); throw new RuntimeException("Not a valid .deb (AR) file");
        }
        while (true) {
            byte[] header = new byte[60];
            int n = fis.read(header);
            // A short header means end of file with no data.tar member, so the result is null.
            if (n < 60) { fis.close(); return null; }
            String name = new String(header, 0, 16).trim();
            String sizeStr = new String(header, 48, 10).trim();
            // A malformed size throws NumberFormatException, which reaches the caller.
            long dataSize = Long.parseLong(sizeStr);
            if (name.startsWith("data.tar")) {
                // Read the compressed data
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] tmp = new byte[BUFFER_SIZE]; int r; long left = dataSize;
                // Reads exactly dataSize bytes in chunks. It stops early only if the stream ends.
                while (left > 0 && (r = fis.read(tmp, 0, (int)Math.min(BUFFER_SIZE, left))) > 0) { buf.write(tmp, 0, r); left -= r; }
                fis.close();
                byte[] data = buf.toByteArray();
                // Decompress: xz via the xz command, gzip in memory, else raw tar
                byte[] tarData;
                // Chooses the decompressor from the member name suffix. zstd is rejected, and any
                // other suffix is treated as a plain tar.
                if (name.contains(".xz")) {
                    tarData = decompressXz(data);
                } else if (name.contains(".gz")) {
                    tarData = decompressGz(data);
                } else if (name.contains(".zst")) {
                    throw new RuntimeException("ZSTD compression not supported");
                } else {
                    tarData = data; // assume raw tar
                }
                // Find binary in tar data
                return findBinaryInTar(tarData, binaryName);
            } else {
                // Skip this member
                fis.skip(dataSize + (dataSize & 1)); // members are aligned to 2 bytes
            }
        }
    }

    /** Decompress xz data via `xz` CLI command. */
    private byte[] decompressXz(byte[] data) throws Exception {
        // The xz program is resolved from the app process's PATH, not from the prefix.
        ProcessBuilder pb = new ProcessBuilder("xz", "-d", "--stdout", "-");
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Feed xz from another thread, so that its output is read while it still takes input
        new Thread(() -> {
            // A separate thread writes the input, because writing everything before reading could
            // fill both pipes and stall. Closing stdin lets xz finish.
            try (java.io.OutputStream os = p.getOutputStream()) {
                os.write(data);
            } catch (java.io.IOException e) {
                Log.w(TAG, "xz input failed: " + e.getMessage());
            }
        }).start();
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] tmp = new byte[BUFFER_SIZE]; int n;
        InputStream is = p.getInputStream();
        while ((n = is.read(tmp)) > 0) buf.write(tmp, 0, n);
        is.close();
        // xz's exit status is not checked, and its stderr is merged into the returned bytes.
        p.waitFor();
        return buf.toByteArray();
    }

    /** Decompress gzip data in memory. */
    private byte[] decompressGz(byte[] data) throws Exception {
        // Decompresses fully in memory with the JDK GZIPInputStream.
        java.util.zip.GZIPInputStream gzip = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data));
        java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        byte[] tmp = new byte[BUFFER_SIZE]; int n;
        while ((n = gzip.read(tmp)) > 0) buf.write(tmp, 0, n);
        gzip.close(); buf.close();
        return buf.toByteArray();
    }

    /** Extract files from a tar byte array into a directory (for .deb extraction). */
    private void extractTarToDir(byte[] tarData, File destDir) throws Exception {
        // Walks 512-byte tar headers: name at 0 (100 bytes), octal size at 124 (12 bytes), type
        // flag at 156. Data is padded to 512 bytes, so a 1,000-byte entry advances offset by 1,024
        // + 512 = 1,536.
        int offset = 0;
        while (offset + 512 <= tarData.length) {
            String name = new String(tarData, offset, 100).trim().replace("\0", "");
            String sizeStr = new String(tarData, offset + 124, 12).trim().replace("\0", "");
            long size;
            // A size that doesn't parse as octal ends the walk.
            try { size = Long.parseLong(sizeStr, 8); } catch (Exception e) { break; }
            String type = new String(tarData, offset + 156, 1);
            // 31 is the length of "data/data/com.termux/files/usr/". For example,
            // "./data/data/com.termux/files/usr/bin/aapt2" becomes "bin/aapt2".
            if (name.startsWith("data/data/com.termux/files/usr/")) {
                name = name.substring(31);
            } else if (name.startsWith("./")) {
                name = name.substring(2);
                if (name.startsWith("data/data/com.termux/files/usr/")) name = name.substring(31);
            }
            // Only regular files (type "0" or empty) with a nonzero size are written. Directories,
            // links and empty files are skipped, and parents are created as needed.
            if (!name.isEmpty() && size > 0 && (type.equals("0") || type.isEmpty())) {
                File out = new File(destDir, name);
                out.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream(out);
                // The length is clamped to what remains of the array, so a truncated tar writes a
                // short file instead of throwing.
                fos.write(tarData, offset + 512, (int) Math.min(size, tarData.length - offset - 512));
                fos.close();
                // Set exec permission for bin/ files
                if (name.startsWith("bin/") || name.contains("/bin/")) {
                    try { android.system.Os.chmod(out.getAbsolutePath(), 0755); } catch (Exception ignored) {}
                }
            }
            // Advances past the header and the padded data.
            offset += (int) ((size + 511) / 512 * 512) + 512;
        }
    }

    /** Extract all files from a .deb into a directory. */
    private void extractDebToDir(File debFile, File destDir) throws Exception {
        // Uses the same ar walk as extractBinaryFromDeb but unpacks the whole data tar. It stops
        // after the first data.tar member, and reaching end of file without one is not an error.
        FileInputStream fis = new FileInputStream(debFile);
        byte[] magic = new byte[8];
        if (fis.read(magic) != 8 || !(new String(magic).equals("!<arch>\n"))) {
            fis.close(); throw new RuntimeException("Not a valid .deb (AR) file");
        }
        while (true) {
            byte[] header = new byte[60];
            int n = fis.read(header);
            if (n < 60) break;
            String name = new String(header, 0, 16).trim();
            String sizeStr = new String(header, 48, 10).trim();
            long dataSize = Long.parseLong(sizeStr);
            if (name.startsWith("data.tar")) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] tmp = new byte[BUFFER_SIZE]; int r; long left = dataSize;
                while (left > 0 && (r = fis.read(tmp, 0, (int)Math.min(BUFFER_SIZE, left))) > 0) { buf.write(tmp, 0, r); left -= r; }
                fis.close();
                byte[] data = buf.toByteArray();
                // Decompress
                byte[] tarData;
                if (name.contains(".xz")) {
                    tarData = decompressXz(data);
                } else if (name.contains(".gz")) {
                    tarData = decompressGz(data);
                } else if (name.contains(".zst")) {
                    throw new RuntimeException("ZSTD compression not supported");
                } else {
                    tarData = data;
                }
                extractTarToDir(tarData, destDir);
                return;
            }
            // Skips a non-data member, including the padding byte when its size is odd.
            fis.skip(dataSize + (dataSize & 1));
        }
        fis.close();
    }
    /**
     * Returns the first entry whose name equals name or ends with "/" + name, which also covers
     * "/bin/" + name. If the archive is cut short, the missing tail of the array stays zero.
     */
    private byte[] findBinaryInTar(byte[] tarData, String name) {
        int offset = 0;
        while (offset + 512 <= tarData.length) {
            String fname = new String(tarData, offset, 100).trim().replace("\0", "");
            String sizeStr = new String(tarData, offset + 124, 12).trim().replace("\0", "");
            long size;
            try { size = Long.parseLong(sizeStr, 8); } catch (Exception e) { break; }
            if (fname.endsWith("/bin/" + name) || fname.equals(name) || fname.endsWith("/" + name)) {
                byte[] content = new byte[(int) size];
                System.arraycopy(tarData, offset + 512, content, 0, (int) Math.min(size, tarData.length - offset - 512));
                return content;
            }
            // Uses the same padded advance as extractTarToDir.
            offset += (int) ((size + 511) / 512 * 512) + 512;
        }
        return null;
    }

    /** Send download progress to JS. */
    private void sendDownloadProgress(PluginCall call, long downloaded, long total) {
        // Scales the file's own percent into the overall 0–33 band. For example, 12 MB of 30 MB is
        // 40%, which reports as 13. With an unknown total both values are 0.
        int pct = total > 0 ? (int) (downloaded * 100 / total) : 0;
        // The MB figure uses one decimal, formatted in the default locale.
        sendProgress(call, "Downloading... " + String.format("%.1f", downloaded / 1048576.0) + " MB (" + pct + "%)", pct / 3);
    }

    /** Send extract progress to JS. */
    private void sendExtractProgress(PluginCall call, int processed, int total) {
        // Maps entries into 35–65. For example, 600 of 1,200 gives 35 + 15 = 50, and Math.max
        // avoids dividing by zero for an empty zip.
        int pct = 35 + (processed * 30 / Math.max(total, 1));
        sendProgress(call, "Extracting... " + processed + "/" + total + " files", pct);
    }
}
