/*
 * Runs a factory reset from a background intent. It holds a partial wake lock, wipes the
 * persistent data block, then asks recovery to reboot and wipe user data. If that request fails,
 * it stores a flag asking for the wipe after the next reboot.
 */
package jp.dradania.ht.oswriter;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.RecoverySystem;

import java.io.IOException;

public class RebootWipeUserDataIntentService extends LocalIntentService {
    private static final String TAG = "OSWriter";

    public RebootWipeUserDataIntentService() {
        this("RebootWipeUserDataIntentService");
    }
    public RebootWipeUserDataIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG+":RebootWipeUserDataIntentService:PartialWakeLock");
        // Keeps the CPU running until the wipe request has been handed to recovery.
        wakeLock.acquire();

        Util.wipePersistentData();

        try {
            // On success this reboots the device, so the lines after it only matter when the
            // request fails.
            RecoverySystem.rebootWipeUserData(RebootWipeUserDataIntentService.this);
        } catch (IOException e) {
            e.printStackTrace();
            // Recovery did not take the request, so the next locked boot asks for the wipe again.
            DownloadInfo.putWipeUserDataAfterOsReboot(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? createDeviceProtectedStorageContext() : this, true);
        }

        wakeLock.release();
    }
}
