/*
 * Runs MainActivity on the Android 9 profile set before each test. It checks what a person sees
 * and what the app starts: the package files listed from the storage root, the confirmation
 * dialogs, the stored download state and the install service's intent. Files are created empty
 * with Phone.put because only their names are read. Phone.launch and Phone.waitMoment idle the
 * main looper for 500 ms so the delayed list build runs. Rows are read back through StartApp.rows,
 * taps go through the real views, and taps that depend on timing move the system clock explicitly.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * These names are shared across tests. Against build EN_52 and the lower limit EN_40 that the
     * first test shows, FROM and NEWER install as upgrades, OLDER is an allowed downgrade and
     * BELOW_LIMIT falls under the limit. ANDROID11 is listed under the Android 11 group.
     */
    private static final String FROM = "ETL10-V110-EN_53-from-V100-EN_52.ota", NEWER = "ETL10-V110-EN_53.ota",
            OLDER = "ETL10-V100-EN_45.ota", BELOW_LIMIT = "ETL10-V090-EN_39.ota", ANDROID11 = "ETL10A11-V200-ER_52_20990101.ota";

    /**
     * Runs before every test. Tests that need another SDK or build call Phone.profile again
     * afterwards.
     */
    @Before
    public void android9() {
        Phone.android9();
    }

    /** Taps the row of the shown list (flat or grouped) that carries this name. */
    private static void tapRow(MainActivity activity, String name) {
        // The flat list is used when its layout is visible, otherwise the grouped one.
        int listId = activity.findViewById(R.id.layout_local_package).getVisibility() == View.VISIBLE
                ? R.id.listView_local_package : R.id.listView_local_expand_package;
        // ExpandableListView extends ListView, so either id can be read as a ListView here.
        ListView list = activity.findViewById(listId);
        // Measuring and laying out at 480 by 2000 pixels makes the list create its child rows.
        // Only rows that fit in that height can be found and tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // A row must have the title view and match the name exactly. Rows without that view are
        // skipped, and no match ends in an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.textView_list_item_title);
            if (title != null && title.getText().toString().equals(name)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void listsOwnOsPackagesAboveTheLowerLimitAfterTheWait() throws Exception {
        // notes.txt does not have the package form and is ignored. BELOW_LIMIT is under the limit
        // and is hidden. FROM, NEWER and OLDER remain, in that order.
        Phone.put(NEWER, OLDER, BELOW_LIMIT, FROM, "notes.txt");
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before the 500 ms wait only the wait layout is visible. The installed version EN_52
        // matches the profile's build ETL10_EN_52.
        assertEquals("EN_52", StartApp.text(activity, R.id.textView_installed_version));
        assertEquals("EN_40", StartApp.text(activity, R.id.textView_server_message_downgrade_lower_limit_body));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_local_wait_moment).getVisibility());

        Phone.waitMoment();
        assertEquals(Arrays.asList(FROM, NEWER, OLDER), StartApp.rows(activity));
    }

    @Test
    public void groupsPackagesByOsAndDropsThoseBeforeTheSecurityPatch() throws Exception {
        // Files of two OS lines switch the screen to the grouped list. The second Android 11 name,
        // which differs from ANDROID11 only in its suffix, is expected to be dropped.
        Phone.put(NEWER, ANDROID11, "ETL10A11-V200-ER_52_20000101.ota");
        MainActivity activity = Phone.launch();
        assertEquals(Arrays.asList("[Android 9]", NEWER, "[Android 11]", ANDROID11), StartApp.rows(activity));

        ExpandableListView list = activity.findViewById(R.id.listView_local_expand_package);
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1));
        // A click on the group header at flat position 0 must leave the group expanded.
        list.performItemClick(null, 0, 0);
        assertTrue(list.isGroupExpanded(0));
    }

    @Test
    public void showsTheNoImageTextWithNothingToInstall() {
        // With no files, the message layout shows the no-image text and hides its title.
        MainActivity activity = Phone.launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_local_message).getVisibility());
        assertEquals(activity.getString(R.string.no_os_image), StartApp.text(activity, R.id.textView_local_message_body));
        assertEquals(View.GONE, activity.findViewById(R.id.textView_local_message_title).getVisibility());
    }

    @Test
    public void refreshRebuildsTheListInStateZeroOnly() throws Exception {
        MainActivity activity = Phone.launch();
        Phone.put(NEWER);
        // State 6 is written after launch. A refresh in that state leaves the message layout
        // visible even though NEWER now exists. Only after the state is set back to 0 does a
        // refresh list the file.
        DownloadInfo.putDownloadState(activity, 6);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        Phone.waitMoment();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_local_message).getVisibility());

        DownloadInfo.putDownloadState(activity, 0);
        shadowOf(activity).clickMenuItem(R.id.item_refresh);
        Phone.waitMoment();
        assertEquals(Arrays.asList(NEWER), StartApp.rows(activity));
    }

    private static void tap(MainActivity activity, int... ids) {
        for (int id : ids) {
            // The clock moves 400 ms before each tap, so the gaps between taps within one call
            // stay at 400 ms.
            ShadowSystemClock.advanceBy(Duration.ofMillis(400));
            activity.findViewById(id).performClick();
        }
    }

    @Test
    public void theUnlockSequenceListsDowngradesBelowTheLimit() throws Exception {
        Phone.put(NEWER, BELOW_LIMIT);
        MainActivity activity = Phone.launch();

        // out of order, then too slow: the sequence starts again
        tap(activity, R.id.textView_current_version, R.id.textView_local, R.id.textView_server, R.id.textView_current_version);
        // These three taps are in the right order, then the clock moves 1100 ms. With the 400 ms
        // added by tap, the gap before the fourth tap is 1500 ms. The sequence resets, and
        // BELOW_LIMIT stays hidden.
        tap(activity, R.id.textView_current_version, R.id.textView_server, R.id.textView_local);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
        tap(activity, R.id.textView_current_version);
        Phone.waitMoment();
        assertEquals(Arrays.asList(NEWER), StartApp.rows(activity));

        // The order current version, server, local, current version at 400 ms gaps unlocks the
        // list. After the rebuild, BELOW_LIMIT is listed.
        tap(activity, R.id.textView_current_version, R.id.textView_server, R.id.textView_local, R.id.textView_current_version);
        Phone.waitMoment();
        assertEquals(Arrays.asList(NEWER, BELOW_LIMIT), StartApp.rows(activity));
    }

    /**
     * Adds one file, launches, taps that file's row and returns the confirmation dialog that
     * appears.
     */
    private Dialog confirm(String file) throws Exception {
        Phone.put(file);
        MainActivity activity = Phone.launch();
        tapRow(activity, file);
        return Phone.dialog();
    }

    /**
     * Builds the expected start of the dialog text: the "Note" title, then each string on its own
     * line. update_confirm1 takes the file name as its argument and is filled here with NEWER.
     */
    private static String confirmText(MainActivity activity, int... ids) {
        StringBuilder text = new StringBuilder("Note\n");
        for (int id : ids) {
            text.append(id == R.string.update_confirm1 ? activity.getString(id, NEWER) : activity.getString(id)).append('\n');
        }
        return text.toString();
    }

    @Test
    public void aNewerPackageIsConfirmedOnceAndCancelFreesTheList() throws Exception {
        Phone.put(OLDER);
        Dialog dialog = confirm(NEWER);
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // An upgrade shows only update_confirm1 and update_confirm3.
        assertTrue(Phone.texts(dialog).startsWith(confirmText(activity, R.string.update_confirm1, R.string.update_confirm3)));

        // While the dialog is open, tapping another row must not open a second dialog.
        tapRow(activity, OLDER);
        assertTrue(dialog == Phone.dialog());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Cancel dismisses the dialog. A later tap then opens a new one.
        assertFalse(Phone.dialog().isShowing());
        tapRow(activity, OLDER);
        assertTrue(Phone.dialog().isShowing() && dialog != Phone.dialog());
    }

    /**
     * Posts a sticky battery broadcast at this level out of 100, presses OK and idles so the
     * click's work runs. Returns the next started service, or null if none was started.
     */
    private static Intent ok(Dialog dialog, int battery) {
        Phone.battery(battery);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.dialog();
        return shadowOf(Phone.app()).getNextStartedService();
    }

    private static boolean wipeAfterReboot() {
        // Reads the wipe-after-reboot flag from device-protected storage, the same place BootTest
        // reads it from.
        return DownloadInfo.getWipeUserDataAfterOsReboot(Phone.app().createDeviceProtectedStorageContext());
    }

    @Test
    public void aDowngradeIsWarnedOfAndInstalledWithTheWipeFlag() throws Exception {
        Dialog dialog = confirm(OLDER);
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // A downgrade adds update_confirm5 and update_confirm6. The replace call swaps in OLDER
        // where the helper filled in NEWER.
        assertTrue(Phone.texts(dialog).startsWith(confirmText(activity, R.string.update_confirm1, R.string.update_confirm5, R.string.update_confirm6)
                .replace(NEWER, OLDER)));

        // At 80 percent the install goes ahead. The state becomes 6, the in-progress text shows
        // and the list layout is hidden. The verify service gets the file name as the notification
        // title, the full path under the storage root, and WIPE_PERSISTENT_DATA_FLAG set to true.
        Intent service = ok(dialog, 80);
        assertEquals(6, DownloadInfo.getDownloadState(activity));
        assertEquals(activity.getString(R.string.update_in_progress), StartApp.text(activity, R.id.textView_run_wait_message));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_local).getVisibility());
        assertEquals(VerifyInstallPackageIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals(OLDER, service.getStringExtra(VerifyInstallPackageIntentService.NOTIFICATION_TITLE));
        assertEquals(new File(Phone.storageRoot(), OLDER).getPath(), service.getStringExtra(VerifyInstallPackageIntentService.PACKAGE_FILENAME));
        assertTrue(service.getBooleanExtra(VerifyInstallPackageIntentService.WIPE_PERSISTENT_DATA_FLAG, false));
        // A downgrade within the same OS leaves the wipe-after-reboot flag false.
        assertFalse(wipeAfterReboot());
    }

    @Test
    public void anotherOsIsWarnedOfAndAsksForTheWipeAfterReboot() throws Exception {
        Phone.put(NEWER);
        Dialog dialog = confirm(ANDROID11);
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // Another OS uses update_confirm4, filled with the target OS and then the current one,
        // followed by update_confirm6.
        assertTrue(Phone.texts(dialog).startsWith("Note\n" + activity.getString(R.string.update_confirm1, ANDROID11) + "\n"
                + activity.getString(R.string.update_confirm4, "Android 11", "Android 9") + "\n" + activity.getString(R.string.update_confirm6) + "\n"));

        Intent service = ok(dialog, 80);
        // The default of true makes this check fail if the extra is missing, so the app must put
        // false explicitly. The wipe is instead deferred through the flag in device-protected
        // storage.
        assertFalse(service.getBooleanExtra(VerifyInstallPackageIntentService.WIPE_PERSISTENT_DATA_FLAG, true));
        assertTrue(wipeAfterReboot());
    }

    @Test
    public void aLowBatteryStopsTheInstallUntilCancel() throws Exception {
        Dialog dialog = confirm(NEWER);
        MainActivity activity = (MainActivity) dialog.getOwnerActivity();
        // At 19 percent no service starts. The state becomes 99, and the error shows battery_low
        // filled with 20.
        assertNull(ok(dialog, 19));
        assertEquals(99, DownloadInfo.getDownloadState(activity));
        assertEquals(activity.getString(R.string.error), StartApp.text(activity, R.id.textView_run_message_title));
        assertEquals(activity.getString(R.string.battery_low, 20), StartApp.text(activity, R.id.textView_run_message_body));

        // Cancel resets the state to 0, and after the wait the list is shown again.
        activity.findViewById(R.id.button_run_message_cancel).performClick();
        Phone.waitMoment();
        assertEquals(0, DownloadInfo.getDownloadState(activity));
        assertEquals(Arrays.asList(NEWER), StartApp.rows(activity));
    }

    /**
     * Waits 500 ms, then joins the state with the run message body if the run layout is visible,
     * or with the list rows otherwise.
     */
    private static String outcome(MainActivity activity) {
        Phone.waitMoment();
        return DownloadInfo.getDownloadState(activity) + " " + (activity.findViewById(R.id.layout_run).getVisibility() == View.VISIBLE
                ? StartApp.text(activity, R.id.textView_run_message_body) : StartApp.rows(activity).toString());
    }

    @Test
    public void showsTheOutcomeOfTheInstallAndClearsTheWipeFlag() throws Exception {
        Phone.put(NEWER);
        // On launch, state 7 with result 0 gives state 99 and update_failed, and the wipe flag is
        // cleared.
        DownloadInfo.putDownloadState(Phone.app(), 7);
        DownloadInfo.putUpdateResult(Phone.app(), 0);
        DownloadInfo.putWipeUserDataAfterOsReboot(Phone.app().createDeviceProtectedStorageContext(), true);
        MainActivity activity = Phone.launch();
        assertEquals("99 " + activity.getString(R.string.update_failed), outcome(activity));
        assertFalse(wipeAfterReboot());

        activity.findViewById(R.id.button_run_message_cancel).performClick();
        assertEquals("0 [" + NEWER + "]", outcome(activity));
        DownloadInfo.putDownloadState(activity, 7);
        DownloadInfo.putUpdateResult(activity, 2);
        // A result can also arrive through the local broadcast while the activity is open. Result
        // 2 shows the insufficient-space text.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(VerifyInstallPackageIntentService.ACTION_UPDATE_COMPLETED));
        assertEquals("99 " + activity.getString(R.string.update_insufficient_space), outcome(activity));

        DownloadInfo.putDownloadState(activity, 7);
        DownloadInfo.putUpdateResult(activity, 1);
        // Result 1 on a fresh launch goes straight back to state 0 and the list, without a
        // message.
        assertEquals("0 [" + NEWER + "]", outcome(Phone.launch()));
    }

    @Test
    public void refusedStoragePermissionsAreNamedAndLeadToTheSettings() {
        // Only the profile is set here, and storage permissions are denied outright, so launch
        // asks for both of them.
        Phone.profile(28, "ETL10_EN_52");
        shadowOf(Phone.app()).denyPermissions(Phone.STORAGE_PERMISSIONS);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Arrays.asList(Phone.STORAGE_PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // Both permissions are refused under request code 1. The dialog lists each one in brackets
        // below the message.
        activity.onRequestPermissionsResult(1, Phone.STORAGE_PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Dialog dialog = Phone.dialog();
        assertTrue(Phone.texts(dialog).startsWith("Permission Error\nRequires permission.\n[" + Phone.STORAGE_PERMISSIONS[0] + "]\n["
                + Phone.STORAGE_PERMISSIONS[1] + "]\n"));

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK and the idle, the app-details settings screen for this package is started and
        // the activity is finishing.
        Phone.dialog();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theLowerLimitComesFromTheSystemPropertyOrTheInstalledVersion() throws Exception {
        Phone.put(OLDER, "ETL10-V100-EN_44.ota");
        // The property value, padded with spaces, is shown trimmed as EN_45, and the EN_44 file
        // below it is hidden.
        ShadowSystemProperties.override("ro.build.version.dll", " EN_45 ");
        MainActivity activity = Phone.launch();
        assertEquals("EN_45", StartApp.text(activity, R.id.textView_server_message_downgrade_lower_limit_body));
        assertEquals(Arrays.asList(OLDER), StartApp.rows(activity));

        // With the property empty and build EN_31, the screen shows no_downgrade_lower_limit and
        // lists both older files.
        ShadowSystemProperties.override("ro.build.version.dll", "");
        Phone.profile(28, "ETL10_EN_31");
        activity = Phone.launch();
        assertEquals(activity.getString(R.string.no_downgrade_lower_limit), StartApp.text(activity, R.id.textView_server_message_downgrade_lower_limit_body));
        assertEquals(Arrays.asList(OLDER, "ETL10-V100-EN_44.ota"), StartApp.rows(activity));
    }

    @Test
    public void android11TakesOnlyNewerBuildsOfItsOwnOs() throws Exception {
        // On SDK 30 with build ER_52, cannot_downgrade is shown. The same-build file and the
        // Android 9 file are dropped, leaving only the newer Android 11 build.
        Phone.profile(30, "ETL10A11_ER_52");
        Phone.put("ETL10A11-V210-ER_53.ota", "ETL10A11-V200-ER_52.ota", NEWER);
        MainActivity activity = Phone.launch();
        assertEquals(activity.getString(R.string.cannot_downgrade), StartApp.text(activity, R.id.textView_server_message_downgrade_lower_limit_body));
        assertEquals(Arrays.asList("ETL10A11-V210-ER_53.ota"), StartApp.rows(activity));
    }

    @Test
    public void fileNamesMustFollowTheModelBuildAndVersionForm() throws Exception {
        // These names are accepted: an upper-case extension, version parts carrying a B number, a
        // from-part naming the installed build, and an extra suffix after the build.
        String[] good = {"ETL10-V110-EN_53-from-V100B02-EN_52.OTA", "ETL10-V110B05-EN_53_x20240101.ota"};
        Phone.put(good);
        // Each of these breaks the expected form in one part, such as the model, a version part,
        // the region, the build, the suffix, the from-part or the extension. None may be listed.
        Phone.put("ETL11-V110-EN_53.ota", "ETL10-X110-EN_53.ota", "ETL10-V11-EN_53.ota", "ETL10-V110B5-EN_53.ota",
                "ETL10-V110-EX_53.ota", "ETL10-V110-EN_5.ota", "ETL10-V110-EN_53_2024.ota", "ETL10-V110-EN_53_20230230.ota",
                "ETL10-V110-EN.ota", "ETL10-V110-EN_53-x.ota", "ETL10-V110-EN_53-to-V100-EN_52.ota", "ETL10-V110-EN_53-from-V100-EN_51.ota",
                "ETL10-V110-EN_53-from-X100-EN_52.ota", "ETL10-V110-EN_53.zip");
        // A directory with a valid package name is ignored as well.
        new File(Phone.storageRoot(), "ETL10-V120-EN_54.ota").mkdir();
        assertEquals(Arrays.asList(good), StartApp.rows(Phone.launch()));
    }
}
