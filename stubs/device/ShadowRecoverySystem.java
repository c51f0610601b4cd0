/*
 * Stand-in for the device's recovery, which these machines lack: a Robolectric shadow of
 * android.os.RecoverySystem, named in robolectric.properties. verifyPackage rejects a file that is
 * not a readable zip. installPackage and rebootWipeUserData record what recovery was asked to do
 * and then, as the phone reboots, never return to the caller: they throw Reboot.
 */
package device;

import android.content.Context;
import android.os.RecoverySystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SignatureException;
import java.util.zip.ZipFile;

@Implements(RecoverySystem.class)
public class ShadowRecoverySystem {
    /** Where a phone would now be restarting; nothing after the recovery call runs. */
    public static class Reboot extends RuntimeException {
        Reboot(String request) {
            super("rebooting into recovery: " + request);
        }
    }

    /** The package recovery was asked to install, or null. */
    public static File installedPackage;
    public static boolean userDataWiped;

    /** A new boot: recovery has been asked nothing (DeviceApplication). */
    static void reset() {
        installedPackage = null;
        userDataWiped = false;
    }

    @Implementation
    protected static void verifyPackage(File packageFile, RecoverySystem.ProgressListener listener, File deviceCertsZipFile)
            throws IOException, GeneralSecurityException {
        try (ZipFile zip = new ZipFile(packageFile)) {
            // a readable zip stands for a signed package
        } catch (IOException e) {
            throw new SignatureException("no signed package: " + packageFile, e);
        }
    }

    @Implementation
    protected static void installPackage(Context context, File packageFile) throws IOException {
        installedPackage = packageFile;
        throw new Reboot("install " + packageFile);
    }

    @Implementation
    protected static void rebootWipeUserData(Context context) throws IOException {
        userDataWiped = true;
        throw new Reboot("wipe user data");
    }
}
