/*
 * Verifies a downloaded OTA package with RecoverySystem, puts it at a path that recovery can read,
 * optionally wipes persistent data, and then calls RecoverySystem.installPackage. The work runs
 * under a partial wake lock and as a foreground service with a notification. The package path,
 * notification title and wipe flag come from the intent extras named by the public constants. If
 * installation does not reboot the device, the service records the outcome in DownloadInfo,
 * reopens MainActivity and sends ACTION_UPDATE_COMPLETED through LocalBroadcastManager.
 */
package jp.dradania.ht.oswriter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.RecoverySystem;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class VerifyInstallPackageIntentService extends LocalIntentService {
    public VerifyInstallPackageIntentService(String name) {
        super(name);
    }

    /**
     * Passes the class name to the String constructor, which hands it to LocalIntentService.
     */
    public VerifyInstallPackageIntentService() {
        this("VerifyInstallPackageIntentService");
    }

    private static final String TAG = "OSWriter";
    /**
     * Android requires a non-zero ID for startForeground.
     */
    private static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String PACKAGE_FILENAME = "package_filename";
    public static final String WIPE_PERSISTENT_DATA_FLAG = "wipe_persistent_data_flag";
    /**
     * Sent only through LocalBroadcastManager, so only receivers inside this app get it.
     */
    public static final String ACTION_UPDATE_COMPLETED = "jp.dradania.ht.oswriter.action.UPDATE_COMPLETED";

    @Override
    protected void onHandleIntent(Intent intent) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Keeps the CPU running with the screen off during the long verify, copy and install
        // steps; it is released at the end or when a RuntimeException leaves the method.
        PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":VerifyInstallPackageIntentService:PartialWakeLock");
        // A missing extra gives null here, and new File(null) then throws NullPointerException,
        // which goes to the RuntimeException handler.
        String packageFileName = intent.getStringExtra(PACKAGE_FILENAME);

        partialWakeLock.acquire();

        // 前面 ( フォア ) サービス：ステータスバーの通知領域にアイコンを表示する
        Notification.Builder builder;
        // Notification channels are required from Android O; calling createNotificationChannel
        // again with the same ID on each run does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("OSWriterOsUpdateChannel", "VerifyInstallPackageIntentService", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, notificationChannel.getId());
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(intent.getStringExtra(NOTIFICATION_TITLE)).setSmallIcon(android.R.drawable.ic_popup_sync).setContentText(getString(R.string.update_in_progress));
        Intent activityIntent = new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(this, 0, activityIntent, 0));
        startForeground(NOTIFICATION_ID, builder.build());

        // Stays 0 unless the copy step fails, which sets 2.
        int result = 0;
        try {
            // パッケージの検証 ( 同期の処理 )
            Log.d(TAG, "VerifyInstallPackageIntentService | verifyPackage | packageFilename:[" + packageFileName + "] | start");

            // A bad signature throws GeneralSecurityException and a read error throws IOException;
            // both skip installation and fall through to the failure tail.
            RecoverySystem.verifyPackage(new File(packageFileName), null, null);

            Log.d(TAG, "VerifyInstallPackageIntentService | verifyPackage | packageFilename:[" + packageFileName + "] | end");

            if (Util.isInternalStoragePath(packageFileName)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // mkdirs does nothing if the directory already exists.
                    new File("/data/ota_package").mkdirs();

                    // Because && short-circuits, the copy is skipped when space is short. For
                    // example, a 1.5 GB package with 1 GB usable gives result 2 and no install.
                    if (new File("/data/ota_package").getUsableSpace() >= new File(packageFileName).length() &&
                            Util.copyFile(packageFileName, "/data/ota_package/update.ota")) {
                        // The original is deleted only after a successful copy, and the copy is
                        // registered for deletion after reboot.
                        new File(packageFileName).delete();
                        DownloadInfo.putRebootDeleteFilename(this, "/data/ota_package/update.ota");
                        packageFileName = "/data/ota_package/update.ota";
                    } else {
                        // A null name skips both the wipe and the install.
                        packageFileName = null;
                        result = 2;
                    }
                } else {
                    // Before R the file stays in place, but recovery sees it under a different
                    // path, so the app-visible path is the one recorded for deletion.
                    String recoveryFileName = Util.convertToRecoveryStoragePath(packageFileName);
                    DownloadInfo.putRebootDeleteFilename(this, packageFileName);
                    packageFileName = recoveryFileName;
                }
            }

            if (packageFileName != null) {
                if (intent.getBooleanExtra(WIPE_PERSISTENT_DATA_FLAG, false)) {
                    Log.d(TAG, "VerifyInstallPackageIntentService | wipePersistentData | start");

                    // 永続データのワイプ ( 同期の処理 )
                    Util.wipePersistentData();

                    Log.d(TAG, "VerifyInstallPackageIntentService | wipePersistentData | end");
                }

                // Written before installPackage because a successful install reboots the device
                // and no later line runs.
                DownloadInfo.putDownloadState(this, 0);

                // パッケージのインストールと再起動 ( 同期の処理 )
                Log.d(TAG, "VerifyInstallPackageIntentService | installPackage | recoveryFilename:[" + packageFileName + "] | start");

                RecoverySystem.installPackage(this, new File(packageFileName));

                Log.d(TAG, "VerifyInstallPackageIntentService | installPackage | recoveryFilename:[" + packageFileName + "] | end");
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // A failure that ends the service still lets the CPU sleep again.
            partialWakeLock.release();
            throw e;
        }

        // Reached only when installation did not reboot, either because installPackage returned or
        // because a checked exception was caught.
        Log.d(TAG, "VerifyInstallPackageIntentService | result:[false]");
        // Overwrites the file name registered for deletion after reboot.
        DownloadInfo.putRebootDeleteFilename(this, "");
        DownloadInfo.putDownloadState(this, 7);
        DownloadInfo.putUpdateResult(this, result);
        // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service context.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_COMPLETED));

        partialWakeLock.release();
    }
}
