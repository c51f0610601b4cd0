/*
 * Applies an update package stored as a zip file by locating payload.bin and
 * payload_properties.txt inside it and passing their location to UpdateEngine. onHandleIntent
 * holds a partial wake lock and a foreground progress notification while it binds the engine with
 * LocalUpdateEngineCallback, calls applyPayload with retries, and then blocks on a latch until the
 * callback reports a final error code. The callback shares that code, the latch and the
 * notification builder with onHandleIntent, and it rebroadcasts each status change locally. At the
 * end the result is stored through DownloadInfo, MainActivity is opened and
 * ACTION_UPDATE_COMPLETED is broadcast.
 */
package jp.dradania.ht.oswriter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.dradania.ht.oswriter.update_engine.UpdateEngine;
import jp.dradania.ht.oswriter.update_engine.UpdateEngineCallback;

/**
 * Each handled intent carries PACKAGE_FILENAME, the path to the zip, and NOTIFICATION_TITLE, and
 * drives one update run.
 */
public class SystemUpdateIntentService extends LocalIntentService {
    /**
     * Local broadcast sent from onStatusUpdate with the UPDATE_STATUS, UPDATE_PERCENT and
     * NOTIFICATION_TITLE extras.
     */
    public static final String ACTION_UPDATE_STATUS = "jp.dradania.ht.oswriter.action.UPDATE_STATUS";
    /**
     * Local broadcast sent once at the end of onHandleIntent, on success and failure alike, with
     * no extras.
     */
    public static final String ACTION_UPDATE_COMPLETED = "jp.dradania.ht.oswriter.action.UPDATE_COMPLETED";
    /**
     * Extra key used both to read the incoming title and in each status broadcast.
     */
    public static final String NOTIFICATION_TITLE = "notification_title";
    public static final String PACKAGE_FILENAME = "package_filename";
    /**
     * Extra keys of ACTION_UPDATE_STATUS: the raw engine status int and the percent as a whole
     * number from 0 to 100.
     */
    public static final String UPDATE_STATUS = "update_status";
    public static final String UPDATE_PERCENT = "update_percent";

    private static final String TAG = "OSWriter";
    /**
     * Used by startForeground and by every progress notify, so each update replaces the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    private Notification.Builder mNotificationBuilder;
    private String mNotificationTitle;
    /**
     * Counted down once by onPayloadApplicationComplete; before a retry onHandleIntent swaps in a
     * fresh latch, because a latch cannot be reset.
     */
    private CountDownLatch mPayloadApplicationCompleteCountDownLatch = new CountDownLatch(1);
    // 1 = ERROR until onPayloadApplicationComplete reports a result.
    private int mPayloadApplicationCompleteErrorCode = 1;
    /**
     * Milliseconds during which failing applyPayload calls are retried; with the 5000 ms wait
     * below this allows roughly 25 attempts.
     */
    private static final long APPLY_PAYLOAD_TIMEOUT = 120000;
    private static final long APPLY_PAYLOAD_RETRY_WAIT_TIME = 5000;

    public SystemUpdateIntentService() {
        this("SystemUpdateIntentService");
    }

    public SystemUpdateIntentService(String name) {
        super(name);
    }

    /**
     * Runs the whole update synchronously, and each stage runs only while
     * isPayloadApplicationSuccess is true. A failure in parsing, binding or applying therefore
     * skips the later stages but still reaches unbind, result saving and wake lock release.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Create WakeLock.
        PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
        // A partial lock keeps the CPU running during the long payload application, even if the
        // screen turns off.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OSWriter:SystemUpdateIntentService:PartialWakeLock");

        // Acquire arguments.
        String packageFilename = intent.getStringExtra(PACKAGE_FILENAME);

        UpdateEngine updateEngine = new UpdateEngine();
        LocalUpdateEngineCallback localUpdateEngineCallback = new LocalUpdateEngineCallback();
        boolean updateEngineBindState = false;
        PayloadSpec payloadSpec;
        boolean isPayloadApplicationSuccess;
        int payloadApplicationCompleteErrorRetry;

        // Acquired before any work and released only as the last step of this method.
        wl.acquire();

        // Initialize notification.
        mNotificationTitle = intent.getStringExtra(NOTIFICATION_TITLE);
        mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; older versions use the builder constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("OSWriterOsUpdateChannel", "SystemUpdateIntentService", NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationBuilder = new Notification.Builder(this, notificationChannel.getId());
        }
        else {
            mNotificationBuilder = new Notification.Builder(this);
        }
        mNotificationBuilder
                .setContentTitle(mNotificationTitle)
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .setContentText(getString(R.string.updating))
                .setProgress(100, 0, false)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0))
        ;
        // Enters the foreground with a 0% progress bar; later progress comes from onStatusUpdate,
        // which reuses mNotificationBuilder.
        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

        // A null spec (unreadable zip, or a missing payload.bin or payload_properties.txt) sets
        // the flag false, which skips binding and applying.
        payloadSpec = getPayloadSpec(packageFilename);
        isPayloadApplicationSuccess = payloadSpec != null;

        // Bind the update engine.
        if (isPayloadApplicationSuccess == true) {
            try {
                Log.d(TAG, "SystemUpdateIntentService | updateEngine.bind");
                // Registers the callback; updateEngineBindState then records that unbind is needed
                // later.
                updateEngine.bind(localUpdateEngineCallback);
                updateEngineBindState = true;
            }
            catch (Exception e) {
                Log.d(TAG, "SystemUpdateIntentService | updateEngine.bind | exception:[" + e.getMessage() + "]");
                e.printStackTrace();

                isPayloadApplicationSuccess = false;
            }
        }

        // Apply the update.
        // payloadApplicationCompleteErrorRetry ... Number of retries left after onPayloadApplicationComplete reports an error.
        payloadApplicationCompleteErrorRetry = 1;
        // Outer loop for errors reported by the callback; it ends on success, on an apply failure,
        // or once the single error retry is used up.
        do {
            if (isPayloadApplicationSuccess == true) {
                // Retry engine.applyPayload until it succeeds or the timeout period passes.
                int applyPayloadCount;
                long applyPayloadStartTime;
                boolean isLoopRetry;
                // Reset so the inner loop reports only whether applyPayload returned without
                // throwing.
                isPayloadApplicationSuccess = false;
                applyPayloadCount = 0;
                // Start of the retry window, measured on the uptime clock.
                applyPayloadStartTime = SystemClock.uptimeMillis();
                do {
                    isLoopRetry = false;
                    applyPayloadCount++;

                    try {
                        Log.d(TAG, "SystemUpdateIntentService | updateEngine.applyPayload | count:[" + applyPayloadCount + "]");
                        // Passes the file URL, the byte range of payload.bin inside the zip, and
                        // the property lines; the outcome is then awaited separately through the
                        // callback.
                        updateEngine.applyPayload(payloadSpec.mUrl, payloadSpec.mOffset, payloadSpec.mSize, payloadSpec.mProperties);
                        isPayloadApplicationSuccess = true;
                    }
                    catch (Exception e) {
                        Log.d(TAG, "SystemUpdateIntentService | updateEngine.applyPayload | exception:[" + e.getMessage() + "]");
                        e.printStackTrace();
                    }

                    if (isPayloadApplicationSuccess != true) {
                        // Retries only while under APPLY_PAYLOAD_TIMEOUT; past it the inner loop
                        // ends with the flag false, which also ends the outer loop.
                        if (SystemClock.uptimeMillis() - applyPayloadStartTime < APPLY_PAYLOAD_TIMEOUT) {
                            try {
                                Thread.sleep(APPLY_PAYLOAD_RETRY_WAIT_TIME);
                            }
                            catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isLoopRetry = true;
                        }
                    }
                } while (isLoopRetry == true);
            }

            // Wait for UpdateEngineCallback.onPayloadApplicationComplete to be called.
            if (isPayloadApplicationSuccess == true) {
                try {
                    // Blocks until onPayloadApplicationComplete counts down; if interrupted, it
                    // goes on with the stored code, which is 1 if no callback has come.
                    mPayloadApplicationCompleteCountDownLatch.await();
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (mPayloadApplicationCompleteErrorCode != 0) {
                    // The counter starts at 1: a first error decrements it to 0 and retries, and a
                    // second takes it to -1 and fails, so the payload is applied at most twice.
                    if (--payloadApplicationCompleteErrorRetry >= 0) {
                        Log.d(TAG, "SystemUpdateIntentService | payloadApplicationCompleteErrorRetry");
                        // Retry engine.applyPayload.
                        mPayloadApplicationCompleteCountDownLatch = new CountDownLatch(1);
                        mPayloadApplicationCompleteErrorCode = 1;
                    }
                    else {
                        // Error, no retries left.
                        isPayloadApplicationSuccess = false;
                    }
                }
                else {
                    // Success, leave the loop.
                    payloadApplicationCompleteErrorRetry = -1;
                }
            }
        } while (isPayloadApplicationSuccess == true && payloadApplicationCompleteErrorRetry >= 0);

        // Unbind the update engine.
        if (updateEngineBindState != false) {
            // Unbinds whenever bind succeeded, whatever the update outcome.
            updateEngine.unbind();
        }

        // Save the update result.
        DownloadInfo.putDownloadState(this, 7);
        // Stores the last code from the callback (0 on success), or 1 if the callback never ran.
        DownloadInfo.putUpdateResult(this, mPayloadApplicationCompleteErrorCode);
        // Open the application screen.
        startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Send broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_UPDATE_COMPLETED));

        // Keeps the wake lock held for five more seconds after the completion broadcast.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Release WakeLock.
        wl.release();
    }

    /**
     * Arguments for applyPayload: the file URL, the byte offset and length of payload.bin inside
     * the zip, and the lines of payload_properties.txt.
     */
    private class PayloadSpec {
        public String mUrl;
        public long mOffset;
        public long mSize;
        public String[] mProperties;
    }

    /**
     * Returns null on an IOException or if either entry is missing; otherwise it returns a spec
     * with every field set.
     */
    private PayloadSpec getPayloadSpec(String packageFilename) {
        boolean payloadBinIsExist;
        boolean payloadPropertiesIsExist;
        PayloadSpec payloadSpec;

        payloadBinIsExist = false;
        payloadPropertiesIsExist = false;
        payloadSpec = new PayloadSpec();

        ZipFile zipFile = null;
        try {
            long zipEntryOffset;
            File packageFile = new File(packageFilename);
            // The canonical path resolves relative parts and links, so the engine receives an
            // absolute file URL.
            payloadSpec.mUrl = "file://" + packageFile.getCanonicalPath();
            zipFile = new ZipFile(packageFile);
            // Search "payload.bin".
            zipEntryOffset = 0;
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            boolean isLoopRetry;
            do
            {
                // Walks the entries in the order ZipFile enumerates them, adding each local header
                // size so the running offset points at the data of the current entry.
                isLoopRetry = zipEntries.hasMoreElements();
                if (isLoopRetry != false) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    String zipEntryName = zipEntry.getName();
                    // FileHeader.
                    zipEntryOffset += 30;
                    // FileName[FileNameLength] for variable.
                    zipEntryOffset += zipEntryName.length();
                    // ExtraField[ExtraFieldLength] for variable.
                    zipEntryOffset += zipEntry.getExtra() != null ? zipEntry.getExtra().length : 0;

                    // Adding the compressed size skips the stored bytes of the entry. For example,
                    // a first entry "a.txt" with no extra field and 100 compressed bytes leaves
                    // the offset at 30 + 5 + 100 = 135, and a following payload.bin then gets 135
                    // + 30 + 11 = 176.
                    long zipEntrySize = zipEntry.getCompressedSize();
                    if (!zipEntryName.equals("payload.bin")) {
                        zipEntryOffset += zipEntrySize;
                    }
                    else {
                        // The offset already includes the header of payload.bin, so it marks the
                        // start of its data, and the compressed size is its length.
                        payloadSpec.mOffset = zipEntryOffset;
                        payloadSpec.mSize = zipEntrySize;
                        payloadBinIsExist = true;
                        break;
                    }
                }
            } while (isLoopRetry != false);

            // Search "payload_properties.txt".
            ZipEntry zipEntry = zipFile.getEntry("payload_properties.txt");
            // Each line becomes one property string, in file order; an empty file yields an empty
            // array but still counts as present.
            if (zipEntry != null) {
                payloadPropertiesIsExist = true;
                final InputStreamReader fileReader = new InputStreamReader(zipFile.getInputStream(zipEntry));
                final BufferedReader bufferedReader = new BufferedReader(fileReader);
                String line;
                ArrayList<String> arrayList = new ArrayList<String>();
                while ((line = bufferedReader.readLine()) != null) {
                    arrayList.add(line);
                }
                // Closing the BufferedReader also closes the wrapped reader and the entry stream.
                bufferedReader.close();
                payloadSpec.mProperties = arrayList.toArray(new String[0]);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // Any read failure discards the partly built spec.
            payloadSpec = null;
        }
        // Reached after the try whether or not parsing failed, so the zip is closed in every case.
        if (zipFile != null) {
            try {
                zipFile.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // If the file to be flashed does not exist in the zip file, it is flagged as an error.
        if (!payloadBinIsExist) {
            // A missing entry overrides any spec built above, so callers only ever receive
            // complete specs.
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Not found:[payload.bin]");
            payloadSpec = null;
        }
        if (!payloadPropertiesIsExist) {
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Not found:[payload_properties.txt]");
            payloadSpec = null;
        }

        // Dump file information on the .zip file.
        if (payloadSpec != null) {
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Url   :[" + payloadSpec.mUrl + "]");
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Offset:[" + payloadSpec.mOffset + "]");
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Size  :[" + payloadSpec.mSize + "]");
            // mProperties cannot be null here, because a found payload_properties.txt is required
            // to reach this branch.
            for (int i = 0; i < payloadSpec.mProperties.length; i++) {
                Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | Properties[" + i + "]:[" + payloadSpec.mProperties[i] + "]");
            }
        }
        else {
            Log.d(TAG, "SystemUpdateIntentService | getPayloadSpec | The OS image is incorrect");
        }

        return payloadSpec;
    }

    /**
     * Maps engine status codes to names, used only in log messages; unmapped values print as
     * UNKNOWN(n).
     */
    private String getUpdateStatusString(int update_status) {
        String status;
        switch (update_status) {
            case 0: status = "IDLE"; break;
            case 1: status = "CHECKING_FOR_UPDATE"; break;
            case 2: status = "UPDATE_AVAILABLE"; break;
            case 3: status = "DOWNLOADING"; break;
            case 4: status = "VERIFYING"; break;
            case 5: status = "FINALIZING"; break;
            case 6: status = "UPDATED_NEED_REBOOT"; break;
            case 7: status = "REPORTING_ERROR_EVENT"; break;
            case 8: status = "ATTEMPTING_ROLLBACK"; break;
            case 9: status = "DISABLED"; break;
            default: status = "UNKNOWN(" + update_status + ")"; break;
        }
        return status;
    }

    /**
     * Names error codes for the completion log; codes not listed print as UNKNOWN(n).
     */
    private String getErrorCodeString(int errorCode) {
        String errorCodeString;
        switch (errorCode) {
            case 0: errorCodeString = "SUCCESS"; break;
            case 1: errorCodeString = "ERROR"; break;
            case 4: errorCodeString = "FILESYSTEM_COPIER_ERROR"; break;
            case 5: errorCodeString = "POST_INSTALL_RUNNER_ERROR"; break;
            case 6: errorCodeString = "PAYLOAD_MISMATCHED_TYPE_ERROR"; break;
            case 7: errorCodeString = "INSTALL_DEVICE_OPEN_ERROR"; break;
            case 8: errorCodeString = "KERNEL_DEVICE_OPEN_ERROR"; break;
            case 9: errorCodeString = "DOWNLOAD_TRANSFER_ERROR"; break;
            case 10: errorCodeString = "PAYLOAD_HASH_MISMATCH_ERROR"; break;
            case 11: errorCodeString = "PAYLOAD_SIZE_MISMATCH_ERROR"; break;
            case 12: errorCodeString = "DOWNLOAD_PAYLOAD_VERIFICATION_ERROR"; break;
            case 51: errorCodeString = "PAYLOAD_TIMESTAMP_ERROR"; break;
            case 52: errorCodeString = "UPDATED_BUT_NOT_ACTIVE"; break;
            case 60: errorCodeString = "NOT_ENOUGH_SPACE"; break;
            case 61: errorCodeString = "DEVICE_CORRUPTED"; break;
            default: errorCodeString = "UNKNOWN(" + errorCode + ")"; break;
        }
        return errorCodeString;
    }

    /**
     * Receives engine events: onStatusUpdate drives the notification and the status broadcast, and
     * onPayloadApplicationComplete hands the final code to onHandleIntent through the shared
     * fields.
     */
    private class LocalUpdateEngineCallback extends UpdateEngineCallback {
        @Override
        public void onStatusUpdate(int status, float percent) {
            // The engine reports a fraction, and the cast truncates it; for example 0.425 becomes
            // 42.
            final int status_progress = (int)(percent * 100.0f);
            Log.d(TAG, "SystemUpdateIntentService | onStatusUpdate | status:[" + getUpdateStatusString(status) + "] | percent:[" + status_progress + "]");

            // Indeterminate progress while FINALIZING or UPDATED_NEED_REBOOT.
            boolean isIndeterminate = status == 5 || status == 6;
            // Statuses 5 and 6 show an indeterminate bar; all others show a bar from 0 to 100.
            mNotificationBuilder.setProgress(100, status_progress, isIndeterminate);
            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());

            // Broadcast the status.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_UPDATE_STATUS)
                    .putExtra(UPDATE_STATUS, status)
                    .putExtra(UPDATE_PERCENT, status_progress)
                    .putExtra(NOTIFICATION_TITLE, mNotificationTitle));
        }

        @Override
        public void onPayloadApplicationComplete(int errorCode) {
            Log.d(TAG, "SystemUpdateIntentService | onPayloadApplicationComplete | errorCode:[" + getErrorCodeString(errorCode) + "]");
            // Written before countDown, which makes the code visible to the thread returning from
            // await.
            mPayloadApplicationCompleteErrorCode = errorCode;
            mPayloadApplicationCompleteCountDownLatch.countDown();
        }
    }
}
