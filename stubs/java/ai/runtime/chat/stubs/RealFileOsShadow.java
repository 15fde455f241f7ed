package ai.runtime.chat.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the device's android.system.Os on this host (tests only): under Robolectric
 * Os.symlink and Os.chmod do nothing, so this shadow of libcore.io.Linux does both on the
 * real file system with java.nio. Registered for all tests in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false, minSdk = 26)
public class RealFileOsShadow extends ShadowLinux {

    @Implementation
    protected void symlink(String oldPath, String newPath) throws ErrnoException {
        try {
            Files.createSymbolicLink(Paths.get(newPath), Paths.get(oldPath));
        } catch (IOException e) {
            // Any failure becomes EIO, whereas the real symlink reports the actual errno, such as
            // EEXIST.
            throw new ErrnoException("symlink", OsConstants.EIO);
        }
    }

    @Implementation
    protected void chmod(String path, int mode) throws ErrnoException {
        // PosixFilePermission's order is owner rwx, group rwx, others rwx: bits 0400 down to 0001
        PosixFilePermission[] bits = PosixFilePermission.values();
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // Unlike the real chmod, this ignores bits above 0777.
        for (int i = 0; i < bits.length; i++) {
            if ((mode & (0400 >> i)) != 0) permissions.add(bits[i]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            // Any failure becomes ENOENT rather than the actual errno.
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }
}
