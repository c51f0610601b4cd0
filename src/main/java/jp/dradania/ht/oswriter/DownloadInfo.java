/*
 * Keeps the state of a split image download and of the later update as named values in the app's
 * default SharedPreferences, with one static getter and one static setter per value. Every call
 * fetches the preferences from the Context it is given, so writers and readers must use Contexts
 * backed by the same storage; MainBroadcastReceiver reads the wipe flag through device-protected
 * storage before the user unlocks. The setters use apply(), which makes the new value visible to
 * later getters at once and writes it to disk in the background.
 */
package jp.dradania.ht.oswriter;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * ダウンロード情報
 */
public class DownloadInfo {
    // ダウンロード情報
    private static final String DOWNLOAD_INFO_URL = "download_info_url";   // ダウンロードURL
    private static final String DOWNLOAD_INFO_DESCRIPTION = "download_info_description"; // 更新イメージの説明
    private static final String DOWNLOAD_INFO_SPLIT_NUM = "download_info_splitNum";   // 分割数
    private static final String DOWNLOAD_INFO_TOTAL_SIZE = "download_info_totalSize";  // ファイルサイズ
    private static final String DOWNLOAD_INFO_DOWNLOAD_STATE = "download_info_downloadState"; // ダウンロード状態
    private static final String DOWNLOAD_INFO_DOWNLOAD_NO = "download_info_downloadNo";   // 現在何分割目か
    private static final String DOWNLOAD_INFO_DOWNLOAD_ID = "download_info_downloadId";   // ダウンロードID
    private static final String DOWNLOAD_INFO_DOWNLOADED_SIZE = "download_info_downloadedSize"; // DL済みサイズ
    private static final String DOWNLOAD_INFO_DOWNLOAD_RESULT = "download_info_downloadResult"; // ダウンロード結果
    private static final String DOWNLOAD_INFO_UPDATE_RESULT = "download_info_updateResult";   // アップデート結果
    private static final String DOWNLOAD_INFO_REBOOT_DELETE_FILENAME = "download_info_rebootDeleteFilename"; // 再起動時削除待ちファイルのパス＆ファイル名
    /**
     * Read at locked boot, before the user unlocks, so it is seen only if it was written through a
     * device-protected Context.
     */
    private static final String DOWNLOAD_INFO_WIPE_USER_DATA_AFTER_OS_REBOOT = "download_info_wipe_user_data_after_os_reboot";

    public static String getDescription(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An absent key gives an empty string.
        return sp.getString(DOWNLOAD_INFO_DESCRIPTION, "");
    }
    public static String getUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(DOWNLOAD_INFO_URL, "");
    }
    public static int getSplitNum(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no split count has been stored.
        return sp.getInt(DOWNLOAD_INFO_SPLIT_NUM, 0);
    }
    public static long getTotalSize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no size has been stored; sizes are stored as long, so values above 2 GiB
        // fit.
        return sp.getLong(DOWNLOAD_INFO_TOTAL_SIZE, 0);
    }
    public static int getDownloadState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The boot receiver resets any nonzero value here to 0 at startup.
        return sp.getInt(DOWNLOAD_INFO_DOWNLOAD_STATE, 0);
    }
    public static int getDownloadNo(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(DOWNLOAD_INFO_DOWNLOAD_NO, 0);
    }
    public static long getDownloadId(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 when no id has been stored.
        return sp.getLong(DOWNLOAD_INFO_DOWNLOAD_ID, 0);
    }
    public static long getDownloadedSize(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getLong(DOWNLOAD_INFO_DOWNLOADED_SIZE, 0);
    }
    public static int getDownloadResult(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to DownloadManager.STATUS_FAILED, so a result that was never written reads as a
        // failure.
        return sp.getInt(DOWNLOAD_INFO_DOWNLOAD_RESULT, DownloadManager.STATUS_FAILED);
    }
    public static String getRebootDeleteFilename(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no file is waiting; the boot receiver clears the value before it
        // deletes the file.
        return sp.getString(DOWNLOAD_INFO_REBOOT_DELETE_FILENAME, "");
    }
    public static int getUpdateResult(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(DOWNLOAD_INFO_UPDATE_RESULT, 0);
    }
    public static boolean getWipeUserDataAfterOsReboot(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false; the locked-boot receiver sets it back to false before it starts the
        // wipe.
        return sp.getBoolean(DOWNLOAD_INFO_WIPE_USER_DATA_AFTER_OS_REBOOT, false);
    }
    public static void putDescription(Context context, String val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(DOWNLOAD_INFO_DESCRIPTION, val).apply();
    }
    public static void putUrl(Context context, String val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putString(DOWNLOAD_INFO_URL, val).apply();
    }
    public static void putSplitNum(Context context, int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DOWNLOAD_INFO_SPLIT_NUM, val).apply();
    }
    public static void putTotalSize(Context context, long val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(DOWNLOAD_INFO_TOTAL_SIZE, val).apply();
    }
    public static void putDownloadState(Context context, int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DOWNLOAD_INFO_DOWNLOAD_STATE, val).apply();
    }
    public static void putDownloadNo(Context context, int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DOWNLOAD_INFO_DOWNLOAD_NO, val).apply();
    }
    public static void putDownloadId(Context context, long val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putLong(DOWNLOAD_INFO_DOWNLOAD_ID, val).apply();
    }
    public static void putDownloadedSize(Context context, long val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Stored as a long, like the total size, so the two can be compared directly.
        sp.edit().putLong(DOWNLOAD_INFO_DOWNLOADED_SIZE, val).apply();
    }
    public static void putDownloadResult(Context context, int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DOWNLOAD_INFO_DOWNLOAD_RESULT, val).apply();
    }
    public static void putRebootDeleteFilename(Context context, String val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Writing an empty string cancels a pending delete.
        sp.edit().putString(DOWNLOAD_INFO_REBOOT_DELETE_FILENAME, val).apply();
    }
    public static void putUpdateResult(Context context, int val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putInt(DOWNLOAD_INFO_UPDATE_RESULT, val).apply();
    }
    public static void putWipeUserDataAfterOsReboot(Context context, boolean val) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Must be written through a device-protected Context for the locked-boot receiver to read
        // it.
        sp.edit().putBoolean(DOWNLOAD_INFO_WIPE_USER_DATA_AFTER_OS_REBOOT, val).apply();
    }
}
