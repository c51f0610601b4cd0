/*
 * Checks what the app does after the phone restarts, under Robolectric. Each boot is an implicit
 * broadcast to the application followed by draining the main looper, so the receiving code and
 * anything it posts have run before the assertions. The first test seeds the stored download state
 * and a pending-delete path. The second sets the wipe-after-reboot flag in device-protected
 * storage. The third calls the wipe service's onHandleIntent directly and catches the Reboot
 * exception that ends the run.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import device.MediaStoreProvider;
import device.PersistentDataBlockService;
import device.ShadowRecoverySystem;

/** What MainBroadcastReceiver and RebootWipeUserDataIntentService finish after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
    /**
     * Idling the main looper after the send makes the broadcast's handling, and any work it posts
     * to the main thread, finish before the caller asserts.
     */
    private static void boot(String action) {
        Phone.app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void afterBootTheStateIsResetAndTheInstalledPackageDeleted() throws Exception {
        // State 6 and the file to delete are stored before the boot. Afterwards the state must be
        // 0, the delete name empty, the file gone from disk and its path recorded exactly once in
        // MediaStoreProvider.deleted.
        Phone.android9();
        File installed = new File(Phone.storageRoot(), "ETL10-V110-EN_53.ota");
        try (FileOutputStream out = new FileOutputStream(installed)) {
            out.write(new byte[]{1, 2, 3});
        }
        DownloadInfo.putDownloadState(Phone.app(), 6);
        DownloadInfo.putRebootDeleteFilename(Phone.app(), installed.getPath());
        boot(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(0, DownloadInfo.getDownloadState(Phone.app()));
        assertEquals("", DownloadInfo.getRebootDeleteFilename(Phone.app()));
        assertFalse(installed.exists());
        assertEquals(List.of(installed.getPath()), MediaStoreProvider.deleted);
    }

    @Test
    public void afterLockedBootTheWipeIsStartedOnlyWhenAsked() {
        // Device-protected storage can be read before the user unlocks the phone. The same context
        // is used to write the flag and to read it back.
        Context deviceProtected = Phone.app().createDeviceProtectedStorageContext();
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // Without the flag set, a locked boot must start no service at all.
        assertNull(shadowOf(Phone.app()).getNextStartedService());

        DownloadInfo.putWipeUserDataAfterOsReboot(deviceProtected, true);
        boot(Intent.ACTION_LOCKED_BOOT_COMPLETED);
        // The flag is consumed: it reads false again once the service has been started.
        assertFalse(DownloadInfo.getWipeUserDataAfterOsReboot(deviceProtected));
        assertEquals(RebootWipeUserDataIntentService.class.getName(), shadowOf(Phone.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theWipeServiceWipesThePersistentDataThenTheUserData() {
        // setupService runs the service's creation lifecycle. onHandleIntent is then called on the
        // test thread rather than through the worker queue.
        RebootWipeUserDataIntentService service = Robolectric.setupService(RebootWipeUserDataIntentService.class);
        // The run must end by throwing Reboot. The checks after it show that the persistent data
        // was wiped once, that the user data was wiped before the reboot, and that a wake lock is
        // still held.
        assertThrows(ShadowRecoverySystem.Reboot.class, () -> service.onHandleIntent(new Intent()));
        assertEquals(1, PersistentDataBlockService.wipes);
        assertTrue(ShadowRecoverySystem.userDataWiped);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
