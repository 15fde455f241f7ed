/*
 * Runs the plugin's Python jobs (setupVirtualEnv, venvPipInstall, installHermes and hermesExec)
 * against a prefix laid out for each test, using real processes. Before each test, layOutPrefix
 * writes a bin/pkg script that links the machine's /usr/bin/python3 into the prefix, so that path
 * must exist where the tests run. The checks then run the created venv's pip and python. Several
 * tests build on setupVirtualEnv or installHermes, so a failure there shows up in all of them.
 */
package ai.runtime.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class PythonJobsTest extends BridgeTest {

    /**
     * prefix and home are passed as options on every call instead of letting the plugin pick its
     * own paths.
     */
    private String prefix;
    private String home;

    /** A prefix whose bin/pkg, standing in for Termux's package manager, installs python by linking the machine's. */
    @Before
    public void layOutPrefix() throws IOException {
        prefix = new File(filesDir(), "usr").getPath();
        home = new File(filesDir(), "home").getPath();
        File pkg = new File(prefix, "bin/pkg");
        pkg.getParentFile().mkdirs();
        // The arguments are joined and padded with spaces, so python matches only as a whole word:
        // "install -y python" links python3, but "install python-pip" does nothing. The link goes
        // to $PREFIX/bin, so pkg must run with PREFIX set to the prefix.
        Files.write(pkg.toPath(), ("case \" $* \" in *\" python \"*) ln -s /usr/bin/python3 \"$PREFIX/bin/python3\";; esac\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    private int run(String... command) throws IOException, InterruptedException {
        // Child output goes to the test's own output; the method returns the exit code.
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }

    private Answer setupVirtualEnv(String venv) {
        Answer done = call("setupVirtualEnv",
                new JSObject().put("prefix", prefix).put("home", home).put("venv", venv));
        // toString puts the rejection message in the assertion failure.
        assertTrue(done.toString(), done.ok);
        return done;
    }

    @Test
    public void setupVirtualEnvInstallsPythonAndMakesAVenv() throws Exception {
        String venv = new File(filesDir(), "venv/test").getPath();

        Answer done = setupVirtualEnv(venv);

        assertEquals(venv, done.data.getString("venv"));
        assertEquals(venv + "/bin/python", done.data.getString("python"));
        assertEquals(venv + "/bin/pip", done.data.getString("pip"));
        // python3 can only exist here if pkg ran with python among its arguments and with PREFIX
        // pointing at this prefix.
        assertTrue(new File(prefix, "bin/python3").exists());
        // Exit code 0 from the venv's own pip shows that the venv was made with a working
        // interpreter.
        assertEquals(0, run(venv + "/bin/pip", "--version"));
    }

    @Test
    public void setupVirtualEnvRejectsAPrefixWithoutPackageManager() {
        String bare = new File(filesDir(), "bare").getPath();
        // The bare directory has no bin/pkg, and no venv option is given, so the check for tools
        // has to fail first.
        Answer done = call("setupVirtualEnv", new JSObject().put("prefix", bare).put("home", home));
        assertFalse(done.ok);
        assertTrue(done.message(), done.message().startsWith("setupVirtualEnv failed: Bootstrap tools missing"));
    }

    @Test
    public void venvPipInstallInstallsIntoTheVenv() throws Exception {
        String venv = new File(filesDir(), "venv/test").getPath();
        setupVirtualEnv(venv);

        Answer done = call("venvPipInstall",
                new JSObject().put("prefix", prefix).put("home", home).put("venv", venv).put("packages", "hermes-agent"));

        assertTrue(done.toString(), done.ok);
        // Passes only if the output holds pip's own success line for the package.
        assertTrue(done.data.getString("output"), done.data.getString("output").contains("Successfully installed hermes-agent"));
        // The module must import with the venv's interpreter, which shows it went into the venv
        // and not the prefix.
        assertEquals(0, run(venv + "/bin/python", "-c", "import hermes_agent"));
    }

    @Test
    public void venvPipInstallRejectsNoPackagesAndAVenvWithoutPip() {
        // A packages value of spaces only counts as none, and this check comes before any venv
        // lookup, since no venv is given.
        assertEquals("packages required", call("venvPipInstall", new JSObject().put("packages", " ")).message());
        // The venv directory does not exist, so its bin/pip cannot be found.
        assertEquals("venv pip not found. Run setupVirtualEnv first.", call("venvPipInstall",
                new JSObject().put("venv", new File(filesDir(), "none").getPath()).put("packages", "wheel")).message());
    }

    private String installHermes() {
        Answer done = call("installHermes", new JSObject().put("prefix", prefix).put("home", home));
        assertTrue(done.toString(), done.ok);
        return done.data.getString("path");
    }

    @Test
    public void installHermesPutsHermesInItsOwnVenv() {
        Answer done = call("installHermes", new JSObject().put("prefix", prefix).put("home", home));

        assertTrue(done.toString(), done.ok);
        assertTrue(done.data.getBool("installed"));
        assertEquals(home + "/hermes-venv/bin/hermes", done.data.getString("path"));
        assertEquals(home + "/hermes-venv", done.data.getString("venv"));
        assertEquals(home + "/.hermes", done.data.getString("dir"));
        assertTrue(new File(home, "hermes-venv/bin/hermes").canExecute());
        // A second install on top of the first still resolves, with the same path.
        assertEquals(home + "/hermes-venv/bin/hermes", installHermes());
    }

    @Test
    public void hermesExecRunsHermesAndAnswersItsExitCode() {
        installHermes();

        JSObject ran = call("hermesExec", new JSObject().put("command", "chat --query hi").put("home", home)).data;
        // The output must hold the command line after hermes and a HOME line equal to the home
        // option, so the command reaches hermes with HOME set.
        assertTrue(ran.getString("output"), ran.getString("output").contains("hermes chat --query hi\nHOME=" + home + "\n"));
        assertEquals(0, (int) ran.getInteger("exitCode"));
        assertTrue(ran.getBool("ok"));

        // The semicolon ends the hermes command and exit 3 sets the status, so the command passes
        // through a shell. A nonzero code still resolves, with ok false.
        JSObject failed = call("hermesExec", new JSObject().put("command", "version; exit 3").put("home", home)).data;
        assertEquals(3, (int) failed.getInteger("exitCode"));
        assertFalse(failed.getBool("ok"));
    }

    @Test
    public void hermesExecRejectsNoCommandAndMissingHermes() {
        // command is checked before hermes is looked up; home alone gives "command required".
        assertEquals("command required", call("hermesExec", new JSObject().put("home", home)).message());
        assertEquals("Hermes not installed", call("hermesExec", new JSObject().put("command", "version").put("home", home)).message());
    }
}
