/*
 * Drives VerifyInstallPackageIntentService by calling onHandleIntent directly, with the device
 * stubs recording what recovery and the persistent data block were asked to do. A package that is
 * installed shows up as a thrown ShadowRecoverySystem.Reboot, because recovery never returns. A
 * failure instead leaves download state 7, an update result code, an empty reboot-delete filename,
 * a started MainActivity, one ACTION_UPDATE_COMPLETED broadcast and a released wake lock. Tests
 * that use real device paths record the directories they create so that they can be removed
 * afterwards.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import device.PersistentDataBlockService;
import device.ShadowRecoverySystem;

@RunWith(RobolectricTestRunner.class)
public class VerifyInstallPackageIntentServiceTest {
    /** Device paths that a test made on this machine, removed afterwards, deepest first. */
    private final List<File> made = new ArrayList<>();
    /**
     * Actions of local broadcasts that the service sent during the test, in order of delivery.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void android9() {
        Phone.android9();
        // Registered before any run, so the one broadcast sent by a failure is caught.
        LocalBroadcastManager.getInstance(Phone.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(VerifyInstallPackageIntentService.ACTION_UPDATE_COMPLETED));
    }

    @After
    public void removeDevicePaths() {
        // Runs in reverse so that children are deleted before their parents; File.delete fails on
        // a directory that is not empty.
        for (int i = made.size() - 1; i >= 0; i--) {
            made.get(i).delete();
        }
    }

    private File devicePath(String path) {
        File file = new File(path);
        List<File> missing = new ArrayList<>();
        // Walks up until it reaches an ancestor that exists. For /storage/emulated/0/x.ota on a
        // machine without /storage, missing becomes [/storage, /storage/emulated,
        // /storage/emulated/0, /storage/emulated/0/x.ota], outermost first. Nothing is created
        // here; the caller makes the paths.
        for (File parent = file; parent != null && !parent.exists(); parent = parent.getParentFile()) {
            missing.add(0, parent);
        }
        made.addAll(missing);
        return file;
    }

    /** Starts the service as MainActivity does and hands it the intent, as the framework would. */
    private static VerifyInstallPackageIntentService run(File packageFile, boolean wipePersistentData) {
        Intent intent = new Intent(Phone.app(), VerifyInstallPackageIntentService.class)
                .putExtra(VerifyInstallPackageIntentService.NOTIFICATION_TITLE, packageFile.getName())
                .putExtra(VerifyInstallPackageIntentService.PACKAGE_FILENAME, packageFile.getPath())
                .putExtra(VerifyInstallPackageIntentService.WIPE_PERSISTENT_DATA_FLAG, wipePersistentData);
        // create() runs the service's onCreate before it receives the intent.
        VerifyInstallPackageIntentService service = Robolectric.buildService(VerifyInstallPackageIntentService.class, intent).create().get();
        // Seeds state 6 and "left over" so that the tests can tell which values the service
        // overwrites and which it leaves alone.
        DownloadInfo.putDownloadState(service, 6);
        DownloadInfo.putRebootDeleteFilename(service, "left over");
        try {
            service.onHandleIntent(intent);
        } finally {
            // Idles the main looper even when Reboot is thrown, so that posted work such as local
            // broadcast delivery has run before the assertions.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    private void assertNotInstalled(VerifyInstallPackageIntentService service, int result) {
        assertNull(ShadowRecoverySystem.installedPackage);
        assertEquals(7, DownloadInfo.getDownloadState(service));
        assertEquals(result, DownloadInfo.getUpdateResult(service));
        assertEquals("", DownloadInfo.getRebootDeleteFilename(service));
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        // Exactly one completion broadcast is expected, with nothing sent twice.
        assertEquals(List.of(VerifyInstallPackageIntentService.ACTION_UPDATE_COMPLETED), broadcasts);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPackageThatFailsVerificationIsReportedAsFailed() throws Exception {
        File packageFile = new File(Phone.storageRoot(), "ETL10-V110-EN_53.ota");
        // An empty file is not a readable zip, so the stubbed verifyPackage throws
        // SignatureException.
        new FileOutputStream(packageFile).close();
        VerifyInstallPackageIntentService service = run(packageFile, true);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ETL10-V110-EN_53.ota", shadowOf(notification).getContentTitle());
        // The wipe was requested, but failed verification stops the run before the wipe happens.
        assertEquals(0, PersistentDataBlockService.wipes);
        assertNotInstalled(service, 0);
    }

    @Test
    public void aPackageOutsideInternalStorageIsInstalledFromItsPathAfterTheWipe() throws Exception {
        File packageFile = Phone.zip(new File(Phone.storageRoot(), "ETL10-V100-EN_45.ota"));
        // A path outside /storage/emulated/0 is passed to installPackage unchanged, which throws
        // Reboot.
        assertThrows(ShadowRecoverySystem.Reboot.class, () -> run(packageFile, true));
        assertEquals(packageFile, ShadowRecoverySystem.installedPackage);
        assertEquals(1, PersistentDataBlockService.wipes);
        assertEquals(0, DownloadInfo.getDownloadState(Phone.app()));
        // The state is reset to 0, but the reboot-delete filename keeps the seeded value for a
        // package outside internal storage.
        assertEquals("left over", DownloadInfo.getRebootDeleteFilename(Phone.app()));
        // No broadcast is sent, because the run ends at the recovery call.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void android9InstallsInternalStorageThroughTheRecoveryPath() throws Exception {
        File packageFile = Phone.zip(devicePath("/storage/emulated/0/ETL10-V110-EN_53.ota"));
        assertThrows(ShadowRecoverySystem.Reboot.class, () -> run(packageFile, false));
        // On Android 9 recovery gets the /data/media/0 form of the path, while the file to delete
        // after the reboot is the original path.
        assertEquals(new File("/data/media/0/ETL10-V110-EN_53.ota"), ShadowRecoverySystem.installedPackage);
        assertEquals(packageFile.getPath(), DownloadInfo.getRebootDeleteFilename(Phone.app()));
        assertEquals(0, PersistentDataBlockService.wipes);
    }

    @Test
    public void android11CopiesInternalStorageToTheOtaPartitionFirst() throws Exception {
        Phone.profile(30, "ETL10A11_ER_52");
        File packageFile = Phone.zip(devicePath("/storage/emulated/0/ETL10A11-V210-ER_53.ota"));
        File copy = devicePath("/data/ota_package/update.ota");

        // A directory at the copy's path makes the copy fail, which gives update result 2 and
        // leaves the source file in place.
        copy.mkdirs();
        VerifyInstallPackageIntentService service = run(packageFile, false);
        assertNotInstalled(service, 2);
        assertTrue(packageFile.exists());

        // Once the directory is removed, the copy succeeds. The source is then deleted, the copy
        // keeps the source's modification time, and recovery installs the copy.
        copy.delete();
        long modified = packageFile.lastModified();
        assertThrows(ShadowRecoverySystem.Reboot.class, () -> run(packageFile, false));
        assertEquals(copy, ShadowRecoverySystem.installedPackage);
        assertFalse(packageFile.exists());
        assertEquals(modified, copy.lastModified());
        assertEquals(copy.getPath(), DownloadInfo.getRebootDeleteFilename(Phone.app()));
    }
}
