/*
 * Runs boot-time cleanup driven by values stored through DownloadInfo. After a full boot it resets
 * the download state to 0, and if a file path is queued it empties the file, removes its
 * MediaStore entry and deletes it. At locked boot it checks the wipe flag in device-protected
 * storage and, when the flag is set, starts RebootWipeUserDataIntentService.
 */
package jp.dradania.ht.oswriter;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

public class MainBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "OSWriter";
    @Override
    public void onReceive(Context context, Intent intent) {
        switch (intent.getAction()) {

            case Intent.ACTION_BOOT_COMPLETED: {
                if (DownloadInfo.getDownloadState(context) != 0) {
                    Log.d(TAG, "MainBroadcastReceiver | ACTION_BOOT_COMPLETED");
                    DownloadInfo.putDownloadState(context, 0);
                }

                // 再起動時削除ファイル
                String rebootDeleteFilename = DownloadInfo.getRebootDeleteFilename(context);
                // The request is cleared before the file is handled, so a failure in the later
                // steps is not retried at the next boot.
                if(!rebootDeleteFilename.isEmpty()) {
                    Log.d(TAG, "MainBroadcastReceiver | ACTION_BOOT_COMPLETED | rebootDeleteFilename:[" + rebootDeleteFilename + "]");
                    // 削除要求をリセット
                    DownloadInfo.putRebootDeleteFilename(context, "");
                    // ファイルサイズを0に
                    Util.createZeroByteFile(rebootDeleteFilename);
                    // MediaStoreから削除
                    ContentResolver contentResolver = context.getContentResolver();
                    Uri uri = MediaStore.Files.getContentUri("external");
                    // Removes the MediaStore row whose _data column matches the path, so media
                    // queries stop listing the file before it leaves the disk.
                    contentResolver.delete(uri, "_data=?", new String[] { rebootDeleteFilename });
                    // 空ファイルとして削除
                    File file = new File(rebootDeleteFilename);
                    file.delete();
                }
            }
            break;

            case Intent.ACTION_LOCKED_BOOT_COMPLETED: {
                // WipeUserDataAfterOsReboot
                Context directBootContext;
                // Before unlock only device-protected storage can be read; on API 24 and later the
                // flag is read from there, and on older versions the normal context is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // デバイス保護ストレージ (API 24以降)
                    directBootContext = context.createDeviceProtectedStorageContext();
                }
                else {
                    directBootContext = context;
                }
                if (DownloadInfo.getWipeUserDataAfterOsReboot(directBootContext)) {
                    Log.d(TAG, "MainBroadcastReceiver | ACTION_LOCKED_BOOT_COMPLETED");
                    // a) 以後繰り返さないようリセット
                    DownloadInfo.putWipeUserDataAfterOsReboot(directBootContext, false);
                    // b) データ削除
                    Intent newIntent = new Intent(context, RebootWipeUserDataIntentService.class);
                    // The flag was cleared before this call, so the wipe is requested only once
                    // per setting, even if the device reboots again.
                    context.startService(newIntent);
                }
            }
            break;
        }
    }
}
