/*
 * Lists OTA package files found on internal storage and SD cards that the installed build may
 * take, asks the user to confirm one, checks the battery and then starts
 * VerifyInstallPackageIntentService to install it. Progress is kept as an integer download state
 * in DownloadInfo, which persists across activity instances; lifecycle callbacks, clicks and the
 * receiver all read it before acting. Every screen change is funnelled through
 * handlerUpdateScreen, which posts messages to MainHandler; the handler then swaps the server,
 * local and run panels. Completion arrives as a local UPDATE_COMPLETED broadcast, or is found at
 * startup when the state is 7. Either way the state moves to 8 and updatedImage turns the stored
 * result into a return to the list or an error panel. None of this is set up until all requested
 * permissions are granted and createMainActivity has run.
 */
package jp.dradania.ht.oswriter;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileFilter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Acts as its own listener for three kinds of click: taps on the flat local list, child taps in
 * the OS-grouped expandable list, and plain clicks on the three title views (a hidden unlock
 * sequence) and the four cancel buttons.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, View.OnClickListener {
    private final static String
            TAG = "OSWriter"
            ;

    // Permission Request
    private static final int
            PERMISSION_REQUEST_CODE = 1
            ;
    /**
     * Set to true in createMainActivity once the permission check has passed.
     */
    private boolean
            mPermissionFlag = false
            ;

    // Handler
    private static final int
            HANDLER_WAIT_MOMENT = 1,
            HANDLER_UPDATE_SCREEN = 2,
            HANDLER_DOWNLOADED_PACKAGE = 3,
            HANDLER_UPDATE_DOWNLOAD_PROGRESS = 4,
            HANDLER_DOWNLOADED_IMAGE = 5,
            HANDLER_WAIT_CHECK = 6,
            HANDLER_DOWNLOADED_MD5 = 7,
            HANDLER_OBTAINED_MD5 = 8,
            HANDLER_WAIT_UPDATE = 9,
            HANDLER_UPDATED_IMAGE = 10
            ;
    /**
     * Created in createMainActivity, so it is still null while permissions are pending; onStart
     * tests for that before posting anything.
     */
    private MainHandler
            mMainHandler
            ;
    /**
     * mRegisterReceiverFlag makes onDestroy unregister only after a real registration.
     * mShowDialogFlag is true while a confirm dialog is up, so a second tap cannot stack another
     * dialog; the dialog's dismiss listener clears it.
     */
    private boolean
            mRegisterReceiverFlag = false,
            mShowDialogFlag = false
            ;
    /**
     * Percent level below which checkBatteryLevelAndUpdate refuses to start an install. A value of
     * 0 or less would skip the check altogether.
     */
    private static final int
            MIN_BATTERY_LEVEL_TO_UPDATE = 20
            ;

    // Resource OS Name
    private static final String[]
            mOsNames = {
                    "Android 9",
                    "Android 11"
            },
            mPrefixOsVersions = {
                    "N",                // "Android 9"
                    "R"                 // "Android 11"
            },
            mModelNameNoHyphens = {
                    "ETL10",            // "Android 9"
                    "ETL10A11"          // "Android 11"
            };
    /**
     * All the per-OS arrays here are parallel and share one index. Entry i describes the device's
     * own OS when Build.VERSION.SDK_INT equals mSdkVersions[i], and a newer OS when SDK_INT is
     * lower. A new OS needs an entry at the same position in every array.
     */
    private static final int[]
            mSdkVersions = {
                    28,                 // "Android 9"
                    30                  // "Android 11"
            };
    /**
     * mDowngradeFlags decides how same-OS packages are filtered: when true they are checked
     * against the downgrade lower limit, and when false they must be newer than the installed
     * build. It also picks the text on the server panel. mMajorUpgradeWipe... is read for the
     * device's own OS, and makes a cross-OS install request the wipe-after-reboot flag.
     */
    private static final boolean[]
            mDowngradeFlags = {
                    true,               // "Android 9"
                    false               // "Android 11"
            },
            mMajorUpgradeWipeUserDataAfterOsRebootFlags = {
                    true,               // "Android 9"
                    false               // "Android 11"
            };

    // Version
    private String
            mVersion,
            mDowngradeLowerLimit
            ;

    // Enable Downgrade
    private boolean
            mEnableDowngradeFlag = false
            ;
    /**
     * Progress through the hidden unlock sequence: current version, then server title, then local
     * title, then current version again. Each tap moves it 0/1 to 1, 1 to 2, 2 to 3, and the final
     * tap at 3 enables downgrades. Any out-of-order tap drops it back to 0.
     */
    private int
            mEnableDowngradeStage = 0
            ;
    /**
     * SystemClock.elapsedRealtime of the previous title tap, compared against
     * ENABLE_DOWNGRADE_MAX_CLICK_INTERVAL.
     */
    private long
            mEnableDowngradeLastClickTime = 0
            ;
    /**
     * Milliseconds allowed between two taps of the unlock sequence before it restarts.
     */
    private static final long
            ENABLE_DOWNGRADE_MAX_CLICK_INTERVAL = 1000
            ;
    
    // Context
    private LocalBroadcastManager
            mLocalBroadcastManager
            ;
    /**
     * Context used only to read and write the wipe-after-reboot flag. On N and later it is backed
     * by device-protected storage.
     */
    private Context
            mDirectBootContext
            ;
    
    /**
     * Builds the screen at once only if all four permissions are already granted. Otherwise
     * checkPermission requests the missing ones, and onRequestPermissionsResult calls
     * createMainActivity when they are granted.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permission
        if (checkPermission(new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        })) {
            createMainActivity();
        }
    }

    /**
     * Order matters: mVersion and mDowngradeLowerLimit must be set before any list is built, and
     * the handler must exist before the state switch may call handlerUpdatedImage. The receiver is
     * registered before the first refresh is posted.
     */
    private void createMainActivity() {
        setContentView(R.layout.activity_main);

        // Version
        mVersion = Util.getVersion(Build.DISPLAY);
        // Lower limit from a system property with spaces stripped; it is the empty string when the
        // property is missing.
        mDowngradeLowerLimit = Util.systemPropertiesGet("ro.build.version.dll", "").replace(" ", "");
        if (mDowngradeLowerLimit.isEmpty()) {
            // Fallback when the property is empty. For a version starting EN_ or CN_ whose two
            // characters after the prefix compare at or above "40", the limit becomes that prefix
            // plus "40". For example, EN_52 gives EN_40, while EN_31 leaves the limit empty.
            // Two-digit strings compare in the same order as their numbers.
            if ((mVersion.startsWith("EN_") || mVersion.startsWith("CN_")) && mVersion.substring(3, 5).compareTo("40") >= 0) {
                mDowngradeLowerLimit = mVersion.substring(0, 3) + "40";
            }
        }
        mPermissionFlag = true;

        // Handler
        mMainHandler = new MainHandler(this);

        // Context
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Device-protected storage contexts exist only from N; older releases fall back to the
        // activity itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mDirectBootContext = createDeviceProtectedStorageContext();
        } else {
            mDirectBootContext = this;
        }

        // FindViewById
        TextView textView;
        ListView listView;
        ExpandableListView expandableListView;

        // Current Version
        textView = findViewById(R.id.textView_installed_version);
        textView.setText(mVersion);

        // List
        listView = findViewById(R.id.listView_server_package);
        // The server list gets an adapter and listener, but onItemClick ignores its taps.
        listView.setAdapter(new PackageListAdapter(this));
        listView.setOnItemClickListener(this);
        listView = findViewById(R.id.listView_local_package);
        listView.setAdapter(new PackageListAdapter(this));
        listView.setOnItemClickListener(this);
        // Expandable list used when packages come from more than one OS group; each group is an OS
        // name string.
        expandableListView = findViewById(R.id.listView_local_expand_package);
        expandableListView.setAdapter(new PackageExpandableListAdapter(this));
        expandableListView.setOnGroupClickListener(this);
        expandableListView.setOnChildClickListener(this);

        // Enable Downgrade
        findViewById(R.id.textView_current_version).setOnClickListener(this);
        findViewById(R.id.textView_server).setOnClickListener(this);
        findViewById(R.id.textView_local).setOnClickListener(this);

        // Cancel
        findViewById(R.id.button_server_message_cancel).setOnClickListener(this);
        findViewById(R.id.button_local_message_cancel).setOnClickListener(this);
        findViewById(R.id.button_run_progress_cancel).setOnClickListener(this);
        findViewById(R.id.button_run_message_cancel).setOnClickListener(this);

        // State
        switch (DownloadInfo.getDownloadState(this)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Nothing
                break;
            case 7:
                // Moving to 8 before posting means the receiver, which acts only on 7, cannot
                // handle the same completion a second time.
                DownloadInfo.putDownloadState(this, 8);
                handlerUpdatedImage();
                break;
            default:
                DownloadInfo.putDownloadState(this, 0);
                break;
        }

        // LocalBroadcastReceiver
        mRegisterReceiverFlag = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VerifyInstallPackageIntentService.ACTION_UPDATE_COMPLETED);
        mLocalBroadcastManager.registerReceiver(mLocalBroadcastReceiver, intentFilter);

        // Screen
        dismissAllLayout();
        handlerUpdateScreen();
    }

    /**
     * Refreshes on every return to the foreground, but only once createMainActivity has created
     * the handler.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mMainHandler != null) {
            handlerUpdateScreen();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * States 0 to 7 survive the activity, so a pending 7 can still be completed by the next
     * createMainActivity. States such as 8 and the 99 error state are cleared to 0.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // State
        switch (DownloadInfo.getDownloadState(this)) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            default:
                DownloadInfo.putDownloadState(this, 0);
                break;
        }

        // LocalBroadcastReceiver
        if (mRegisterReceiverFlag) {
            mRegisterReceiverFlag = false;
            mLocalBroadcastManager.unregisterReceiver(mLocalBroadcastReceiver);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refresh is honoured only in state 0, so it cannot replace a running install or an error
     * panel.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int downloadState = DownloadInfo.getDownloadState(this);
        switch (item.getItemId()) {
            case R.id.item_refresh:
                if (downloadState == 0) {
                    handlerUpdateScreen();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the screen if every requested permission was granted. Otherwise it shows a
     * non-cancelable dialog listing the denied ones, and the activity finishes when that dialog is
     * dismissed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ArrayList<String> deniedPermissions = new ArrayList<>();
        boolean settingFlag = false;
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        deniedPermissions.add(permissions[i]);
                        // A denied permission with no rationale to show can no longer be requested
                        // from the app, so the dismiss handler will send the user to the app's
                        // settings page instead.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                            settingFlag = true;
                        }
                    }
                }
                if (deniedPermissions.isEmpty()) {
                    createMainActivity();
                } else {
                    StringBuilder message = new StringBuilder();
                    message.append("Requires permission.\n");
                    for (int i = 0; i < deniedPermissions.size(); i++) {
                        message.append(String.format(Locale.US, "[%s]\n", deniedPermissions.get(i)));
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("title", "Permission Error");
                    bundle.putInt("title_color", getColor(R.color.gold));
                    bundle.putInt("title_size", 20);
                    bundle.putString("message", message.toString());
                    bundle.putInt("message_color", getColor(R.color.white));
                    bundle.putInt("message_size", 14);
                    bundle.putInt("label_positive", android.R.string.ok);

                    // Show Dialog
                    CommonDialogFragment dialogFragment = new CommonDialogFragment();
                    dialogFragment.setArguments(bundle);
                    dialogFragment.setCancelable(false);
                    // Copied into a final local so the anonymous listener can capture it.
                    final boolean finalSettingFlag = settingFlag;
                    dialogFragment.setOnListener(new CommonDialogFragment.onDismissListener() {
                        public void onDismiss(String tag, final Dialog dialog) {
                            if (finalSettingFlag) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                        .setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                            // The activity closes in both cases, since without the permissions
                            // createMainActivity never ran and the screen is empty.
                            finish();
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "permission_error");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only taps in the flat local list open a confirmation. fileOsName is passed as null, so the
     * dialog never takes the cross-OS branch and judges downgrade from the file name alone.
     * mShowDialogFlag drops a second tap made while a dialog is already shown.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        PackageItem item = (PackageItem)adapterView.getAdapter().getItem(position);
        View listView;
        listView = findViewById(R.id.listView_server_package);
        if (listView.equals(adapterView)) {
            // Nothing to do for server packages
        } else {
            listView = findViewById(R.id.listView_local_package);
            if (listView.equals(adapterView)) {
                if (!mShowDialogFlag) {
                    confirmUpdateDialogFragment(item.mDescription, item.mLocalFilename, null, false);
                }
            }
        }
    }
    
    /**
     * Returning true consumes the group click, so groups cannot be collapsed and stay as expanded
     * by showLocalPackage.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }
    
    /**
     * The group object is the OS name string. It is passed as fileOsName so the dialog can compare
     * it with the device's own OS name and warn about a cross-OS install.
     */
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExpandableListAdapter expandableListAdapter;
        PackageItem item;
        View listView;
        expandableListAdapter = parent.getExpandableListAdapter();
        item = (PackageItem)expandableListAdapter.getChild(groupPosition, childPosition);
        listView = findViewById(R.id.listView_local_expand_package);
        if (listView.equals(parent)) {
            if (!mShowDialogFlag) {
                confirmUpdateDialogFragment(item.mDescription, item.mLocalFilename, (String)expandableListAdapter.getGroup(groupPosition), false);
            }
        }
        return true;
    }

    /**
     * Two independent switches on the same view id: one for the unlock sequence and one for the
     * cancel buttons. The unlock taps count only in state 0.
     */
    @Override
    public void onClick(View v) {
        int downloadState;
        downloadState = DownloadInfo.getDownloadState(this);

        // Enable Downgrade
        switch (v.getId()) {
            case R.id.textView_current_version:
            case R.id.textView_local:
            case R.id.textView_server:
                if (downloadState == 0) {
                    long currentTime = SystemClock.elapsedRealtime();
                    // A gap longer than the interval restarts the sequence. For example, taps at
                    // 5000 ms and 6200 ms are 1200 ms apart, which exceeds 1000, so the stage
                    // returns to 0 before this tap is applied.
                    if (currentTime - mEnableDowngradeLastClickTime > ENABLE_DOWNGRADE_MAX_CLICK_INTERVAL) {
                        mEnableDowngradeStage = 0;
                    }
                    // Recorded on every title tap, including ones that reset the stage, so timing
                    // is always measured from the latest tap.
                    mEnableDowngradeLastClickTime = currentTime;
                    switch (v.getId()) {
                        case R.id.textView_current_version:
                            switch (mEnableDowngradeStage) {
                                case 0:
                                case 1:
                                    mEnableDowngradeStage = 1;
                                    break;
                                case 2:
                                    mEnableDowngradeStage = 0;
                                    break;
                                case 3:
                                    // Once set, it is not cleared again in this activity instance.
                                    // The refresh rebuilds the lists, and checkValidFilename then
                                    // skips all version rules.
                                    mEnableDowngradeFlag = true;
                                    handlerUpdateScreen();
                                    break;
                            }
                            break;
                        case R.id.textView_local:
                            switch (mEnableDowngradeStage) {
                                case 0:
                                case 1:
                                    mEnableDowngradeStage = 0;
                                    break;
                                case 2:
                                    mEnableDowngradeStage = 3;
                                    break;
                                case 3:
                                    mEnableDowngradeStage = 0;
                                    break;
                            }
                            break;
                        case R.id.textView_server:
                            switch (mEnableDowngradeStage) {
                                case 0:
                                    mEnableDowngradeStage = 0;
                                    break;
                                case 1:
                                    mEnableDowngradeStage = 2;
                                    break;
                                case 2:
                                case 3:
                                    mEnableDowngradeStage = 0;
                                    break;
                            }
                            break;
                    }
                }
                break;
            default:
                break;
        }

        // Cancel
        switch (v.getId()) {
            case R.id.button_server_message_cancel:
            case R.id.button_local_message_cancel:
            case R.id.button_run_progress_cancel:
            case R.id.button_run_message_cancel:
                switch (downloadState) {
                    case 0:
                        handlerUpdateScreen();
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        break;
                    default:
                        DownloadInfo.putDownloadState(this, 0);
                        handlerUpdateScreen();
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Holds the activity through a WeakReference, so delayed messages still queued do not keep a
     * finished activity alive; they are dropped once it is collected. Built in createMainActivity
     * with the no-argument Handler constructor, so it runs on the thread that created it.
     */
    private static class MainHandler extends Handler {
        private WeakReference<MainActivity> mMainActivityWeakReference;

        public MainHandler(MainActivity activity) {
            super();
            mMainActivityWeakReference = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            int osIndex;
            MainActivity activity = mMainActivityWeakReference.get();
            if (activity != null) {
                switch (message.what) {
                    // Looks up the device's OS index, which stays 0 if the SDK matches no entry.
                    // The server panel then shows the downgrade lower limit, a no-limit text or a
                    // cannot-downgrade text. The local panel shows its waiting view until the
                    // UPDATE_SCREEN message builds the list.
                    case HANDLER_WAIT_MOMENT:
                        osIndex = 0;
                        for (int i = 0; i < mOsNames.length; i++) {
                            if (Build.VERSION.SDK_INT == mSdkVersions[i]) {
                                osIndex = i;
                                // Pushing i to the array length ends the loop at the first match.
                                i = mOsNames.length;
                            }
                        }
                        if (mDowngradeFlags[osIndex]) {
                            if (!activity.mDowngradeLowerLimit.isEmpty()) {
                                activity.showServerMessageDowngradeLowerLimitLayout(activity.mDowngradeLowerLimit);
                            } else {
                                activity.showServerMessageDowngradeLowerLimitLayout(R.string.no_downgrade_lower_limit);
                            }
                        } else {
                            activity.showServerMessageDowngradeLowerLimitLayout(R.string.cannot_downgrade);
                        }
                        activity.showLocalWaitMomentLayout();
                        break;
                    case HANDLER_UPDATE_SCREEN:
                        activity.updateScreen();
                        break;
                    case HANDLER_WAIT_UPDATE:
                        activity.showRunWaitMessageLayout(R.string.update_in_progress);
                        break;
                    case HANDLER_UPDATED_IMAGE:
                        activity.updatedImage();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The list is rebuilt only in state 0; in other states the panel shown by the last message
     * stays.
     */
    private void updateScreen() {
        switch (DownloadInfo.getDownloadState(this)) {
            case 0:
                showLocalPackage();
                break;
            default:
                // Nothing
                break;
        }
    }

    /**
     * For the device's own OS it collects same-OS packages: no prefix swap, version or lower-limit
     * rule. For every newer OS it collects packages with the prefix letter swapped and the
     * security-patch rule; older OS entries are skipped. Only non-empty groups are kept. A single
     * group from the device's own OS uses the flat list, and any other mix uses the expandable
     * list. For example, on SDK 28 with no own-OS files but two newer-OS files, one "Android 11"
     * group is shown.
     */
    private void showLocalPackage() {
        ArrayList<PackageItem> localPackageItemArrayList, allLocalPackageItemArrayList;
        allLocalPackageItemArrayList = new ArrayList<PackageItem>();
        ArrayList<String> osNames = new ArrayList<String>();
        ArrayList<ArrayList<PackageItem>> packageItemLists = new ArrayList<ArrayList<PackageItem>>();
        for (int i = 0; i < mOsNames.length; i++) {
            if (Build.VERSION.SDK_INT == mSdkVersions[i]) {
                allLocalPackageItemArrayList = getLocalPackageItemArrayList(mModelNameNoHyphens[i], ".*\\.[Oo][Tt][Aa]$", null, mDowngradeFlags[i], false);
                if (!allLocalPackageItemArrayList.isEmpty()) {
                    osNames.add(mOsNames[i]);
                    packageItemLists.add(allLocalPackageItemArrayList);
                }
            } else if (Build.VERSION.SDK_INT < mSdkVersions[i]) {
                localPackageItemArrayList = getLocalPackageItemArrayList(mModelNameNoHyphens[i], ".*\\.[Oo][Tt][Aa]$", mPrefixOsVersions[i], mDowngradeFlags[i], true);
                if (!localPackageItemArrayList.isEmpty()) {
                    osNames.add(mOsNames[i]);
                    packageItemLists.add(localPackageItemArrayList);
                }
            }
        }
        if (allLocalPackageItemArrayList.isEmpty() && osNames.isEmpty()) {
            // Title id -1 hides the title, so only the no-image text shows.
            showLocalMessageLayout(-1, 0, R.string.no_os_image, false);
        } else if (!allLocalPackageItemArrayList.isEmpty() && osNames.size() == 1) {
            ((PackageListAdapter)((ListView)findViewById(R.id.listView_local_package)).getAdapter()).setPackageItemArrayList(allLocalPackageItemArrayList);
            ((ListView)findViewById(R.id.listView_local_package)).setSelection(0);
            showLocalPackageLayout();
        } else {
            ((PackageExpandableListAdapter)((ExpandableListView)findViewById(R.id.listView_local_expand_package)).getExpandableListAdapter()).setPackageItemArrayList(osNames, packageItemLists);
            // Every group is expanded; onGroupClick keeps them from collapsing.
            for (int i = 0; i < osNames.size(); i++) {
                ((ExpandableListView)findViewById(R.id.listView_local_expand_package)).expandGroup(i);
            }
            ((ExpandableListView)findViewById(R.id.listView_local_expand_package)).setSelection(0);
            showLocalExpandPackageLayout();
        }
    }

    /**
     * Update result 1 returns to state 0 and rebuilds the list. Result 2 shows the
     * insufficient-space error and any other value shows the generic failure, both with state 99
     * so a cancel tap can reset it.
     */
    private void updatedImage() {
        switch (DownloadInfo.getUpdateResult(this)) {
            case 1:
                DownloadInfo.putDownloadState(this, 0);
                handlerUpdateScreen();
                break;
            case 2:
                DownloadInfo.putDownloadState(this, 99);
                showRunMessageLayout(R.string.error, getColor(R.color.gold), R.string.update_insufficient_space, true);
                break;
            default:
                DownloadInfo.putDownloadState(this, 99);
                showRunMessageLayout(R.string.error, getColor(R.color.gold), R.string.update_failed, true);
                break;
        }
        // Cleared whatever the result, so the flag stored by checkBatteryLevelAndUpdate lasts for
        // one attempt only.
        DownloadInfo.putWipeUserDataAfterOsReboot(mDirectBootContext, false);
    }

    /**
     * Builds the CommonDialogFragment arguments and works out two flags passed on to the install.
     * The wipe flag is set only when the file's OS group differs from the device's OS and that
     * OS's table entry is true. The downgrade flag is set only for a same-OS file whose version
     * sorts below mVersion. message2 carries the warning and message3 the closing note.
     */
    private void confirmUpdateDialogFragment(final String finalDescription, final String finalFilename, String fileOsName, boolean finalCancelButtonUpdateScreenFlag) {
        String deviceOsName;
        deviceOsName = null;
        int i;
        boolean finalDowngradeFlag;
        boolean finalRebootWipeUserDataFlag;
        finalDowngradeFlag = false;
        finalRebootWipeUserDataFlag = false;
        Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.note);
        bundle.putInt("title_color", getColor(R.color.gold));
        bundle.putInt("title_size", 20);
        bundle.putString("message", String.format(Locale.US, getString(R.string.update_confirm1), finalDescription));
        bundle.putInt("message_color", getColor(R.color.white));
        bundle.putInt("message_size", 14);
        // Finds the device's OS name and its wipe setting; setting i to the length ends the loop
        // after the first match.
        for (i = 0; i < mOsNames.length; i++) {
            if (Build.VERSION.SDK_INT == mSdkVersions[i]) {
                deviceOsName = mOsNames[i];
                finalRebootWipeUserDataFlag = mMajorUpgradeWipeUserDataAfterOsRebootFlags[i];
                i = mOsNames.length;
            }
        }
        // Cross-OS applies only when both names are known and differ. For example, an SDK 28
        // device picking from the "Android 11" group gets the wipe flag from the "Android 9"
        // entry, which is true, so the confirm4/confirm6 texts are used.
        if (fileOsName != null && deviceOsName != null && !fileOsName.equals(deviceOsName)) {
            if (!finalRebootWipeUserDataFlag) {
                bundle.putString("message2", String.format(Locale.US, getString(R.string.update_confirm2), fileOsName, deviceOsName));
                bundle.putInt("message2_color", getColor(R.color.dark_orange));
                bundle.putInt("message2_size", 16);
                bundle.putInt("message3", R.string.update_confirm3);
                bundle.putInt("message3_color", getColor(R.color.white));
                bundle.putInt("message3_size", 14);
            } else {
                bundle.putString("message2", String.format(Locale.US, getString(R.string.update_confirm4), fileOsName, deviceOsName));
                bundle.putInt("message2_color", getColor(R.color.dark_orange));
                bundle.putInt("message2_size", 16);
                bundle.putInt("message3", R.string.update_confirm6);
                bundle.putInt("message3_color", getColor(R.color.white));
                bundle.putInt("message3_size", 14);
            }
        } else {
            // Wiping user data only applies to an upgrade across OS versions
            finalRebootWipeUserDataFlag = false;
            // Plain string compare of mVersion with the first five characters of the file's third
            // hyphen field. For example, mVersion EN_52 and a file ETL10-V100-EN_50.ota give
            // EN_50; "EN_52" sorts above it, so the install is marked a downgrade.
            if (mVersion.compareTo(getVersionOsFilename(new File(finalFilename).getName())) > 0) {
                finalDowngradeFlag = true;
            }
            if (!finalDowngradeFlag) {
                bundle.putInt("message3", R.string.update_confirm3);
                bundle.putInt("message3_color", getColor(R.color.white));
                bundle.putInt("message3_size", 14);
            } else {
                bundle.putInt("message2", R.string.update_confirm5);
                bundle.putInt("message2_color", getColor(R.color.dark_orange));
                bundle.putInt("message2_size", 16);
                bundle.putInt("message3", R.string.update_confirm6);
                bundle.putInt("message3_color", getColor(R.color.white));
                bundle.putInt("message3_size", 14);
            }
        }
        bundle.putInt("label_positive", android.R.string.ok);
        bundle.putInt("label_negative", android.R.string.cancel);

        // Show Dialog
        CommonDialogFragment dialogFragment = new CommonDialogFragment();
        dialogFragment.setArguments(bundle);
        // Not cancelable, so only the buttons close it and one of the two listeners always runs.
        dialogFragment.setCancelable(false);
        // Final copies so the anonymous listeners can capture the values.
        final boolean finalDowngradeFlag2 = finalDowngradeFlag;
        final boolean finalRebootWipeUserDataFlag2 = finalRebootWipeUserDataFlag;
        // OK goes on to the battery check and install. Any other button refreshes only when asked
        // to, and both callers shown pass false.
        dialogFragment.setOnListener(new CommonDialogFragment.onButtonClickListener() {
            public void onClick(String tag, final Dialog dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        checkBatteryLevelAndUpdate(MIN_BATTERY_LEVEL_TO_UPDATE, finalDescription, finalFilename, finalDowngradeFlag2, finalRebootWipeUserDataFlag2);
                        break;
                    default:
                        if (finalCancelButtonUpdateScreenFlag) {
                            handlerUpdateScreen();
                        }
                        break;
                }
            }
        });
        // Clears mShowDialogFlag whichever button closed the dialog, so another package can be
        // chosen.
        dialogFragment.setOnListener(new CommonDialogFragment.onDismissListener() {
            public void onDismiss(String tag, final Dialog dialog) {
                mShowDialogFlag = false;
            }
        });
        // Set before show so a tap arriving while the fragment is being added is already ignored.
        mShowDialogFlag = true;
        dialogFragment.show(getSupportFragmentManager(), "confirm_update");
    }

    /**
     * Keys of the extras put on the service intent.
     */
    private static final String
            INTENT_SERVICE_EXTRA_NOTIFICATION_TITLE = "notification_title",
            INTENT_SERVICE_EXTRA_PACKAGE_FILENAME = "package_filename",
            INTENT_SERVICE_EXTRA_WIPE_PERSISTENT_DATA_FLAG = "wipe_persistent_data_flag"
            ;

    /**
     * A battery level below the minimum sets state 99 and shows an error with a cancel button; 20
     * passes and 19 fails, since the test is strictly less-than. Otherwise it sets state 6, stores
     * the wipe flag and starts the service with the description, file path and downgrade flag. The
     * downgrade flag goes out under the wipe_persistent_data key.
     */
    private void checkBatteryLevelAndUpdate(int minBatteryLevelToUpdate, String finalDescription, String finalFilename, boolean finalDowngradeFlag, boolean finalRebootWipeUserDataFlag) {
        // A minimum of 0 or less turns the battery check off.
        if (minBatteryLevelToUpdate > 0 && Util.getBatteryLevel(this) < minBatteryLevelToUpdate) {
            DownloadInfo.putDownloadState(this, 99);
            showRunMessageLayout(R.string.error, getColor(R.color.gold), String.format(Locale.US, getString(R.string.battery_low), minBatteryLevelToUpdate), true);
        } else {
            // State 6 is written before the refresh so handlerUpdateScreen posts the in-progress
            // message. It also makes the menu refresh and the unlock taps stop acting.
            DownloadInfo.putDownloadState(this, 6);
            DownloadInfo.putWipeUserDataAfterOsReboot(mDirectBootContext, finalRebootWipeUserDataFlag);
            Intent intent = new Intent(this, VerifyInstallPackageIntentService.class)
                    .putExtra(INTENT_SERVICE_EXTRA_NOTIFICATION_TITLE, finalDescription)
                    .putExtra(INTENT_SERVICE_EXTRA_PACKAGE_FILENAME, finalFilename)
                    .putExtra(INTENT_SERVICE_EXTRA_WIPE_PERSISTENT_DATA_FLAG, finalDowngradeFlag);
            // From O the service must be started as a foreground service; older releases use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
            handlerUpdateScreen();
        }
    }

    /**
     * Posts an immediate message that depends on the state (0 for the waiting panels, 6 for the
     * in-progress text), then UPDATE_SCREEN 500 ms later. Removing pending messages first folds
     * rapid repeat calls into one of each. In state 0 the waiting view appears at once and the
     * list replaces it half a second later, if the state is still 0.
     */
    private void handlerUpdateScreen() {
        switch (DownloadInfo.getDownloadState(this)) {
            case 0:
                mMainHandler.removeMessages(HANDLER_WAIT_MOMENT);
                mMainHandler.sendMessage(mMainHandler.obtainMessage(HANDLER_WAIT_MOMENT));
                break;
            case 6:
                mMainHandler.removeMessages(HANDLER_WAIT_UPDATE);
                mMainHandler.sendMessage(mMainHandler.obtainMessage(HANDLER_WAIT_UPDATE));
                break;
            default:
                break;
        }
        mMainHandler.removeMessages(HANDLER_UPDATE_SCREEN);
        mMainHandler.sendMessageDelayed(mMainHandler.obtainMessage(HANDLER_UPDATE_SCREEN), 500);
    }

    /**
     * Removing first means two triggers close together still run updatedImage only once.
     */
    private void handlerUpdatedImage() {
        mMainHandler.removeMessages(HANDLER_UPDATED_IMAGE);
        mMainHandler.sendMessage(mMainHandler.obtainMessage(HANDLER_UPDATED_IMAGE));
    }

    /**
     * Scans only the top level of each internal storage path, then each SD path, for files named
     * with the regex. It keeps those for which checkValidFilename returns 0, sorts them and wraps
     * each in a PackageItem. A directory whose listFiles returns null, such as a missing or
     * unreadable one, is skipped. With no matches the result is an empty list.
     */
    private ArrayList<PackageItem> getLocalPackageItemArrayList(String modelName, String validFilenameRegularExpression, String prefixOsVersion, boolean downgradeFlag, boolean securityUpdateFlag) {
        ArrayList<PackageItem> otaList;
        ArrayList<String> otaArrayList;
        otaArrayList = new ArrayList<String>();
        otaList = new ArrayList<PackageItem>();

        // FileFilter
        FileFilter ota_filter = new FileFilter() {
            public boolean accept(File file) {
                // matches() tests the whole name, so the pattern must end in a case-insensitive
                // .ota; directories are excluded even if their names match.
                if (file.isFile() && file.getName().matches(validFilenameRegularExpression))
                    return true;
                return false;
            }
        };

        // Internal storage
        {
            String[] externalStoragePath = Util.getInternalExternalStoragePath(this, false);
            for (int i = 0; i < externalStoragePath.length; i++) {
                File[] file = (new File(externalStoragePath[i])).listFiles(ota_filter);
                if (file != null) {
                    for (int j = 0; j < file.length; j++) {
                        // The installed version is passed as fileNameOsVersion, together with the
                        // activity's lower limit and unlock flag, so every file is judged against
                        // the running build.
                        if (checkValidFilename(file[j].getName(), modelName, mVersion, prefixOsVersion, downgradeFlag, mDowngradeLowerLimit, securityUpdateFlag, mEnableDowngradeFlag) == 0) {
                            otaArrayList.add(file[j].getAbsolutePath());
                        }
                    }
                }
            }
        }

        // SD Card
        {
            String[] externalStoragePath = Util.getSdStoragePath(this);
            for (int i = 0; i < externalStoragePath.length; i++) {
                File[] file = (new File(externalStoragePath[i])).listFiles(ota_filter);
                if (file != null) {
                    for (int j = 0; j < file.length; j++) {
                        if (checkValidFilename(file[j].getName(), modelName, mVersion, prefixOsVersion, downgradeFlag, mDowngradeLowerLimit, securityUpdateFlag, mEnableDowngradeFlag) == 0) {
                            otaArrayList.add(file[j].getAbsolutePath());
                        }
                    }
                }
            }
        }

        if (otaArrayList.size() != 0) {
            // Compares file names only, ignoring folders. Names with more hyphen fields come
            // first, so ETL10-V110-EN_53-from-V100-EN_52.ota sorts before ETL10-V100-EN_52.ota.
            // Names with equal field counts sort in descending case-insensitive order, so EN_52
            // comes before EN_50.
            Collections.sort(otaArrayList, new Comparator<String>() {
                @Override
                public int compare(String f1, String f2) {
                    String filename1 = f1.substring(f1.lastIndexOf(File.separator) + 1);
                    String filename2 = f2.substring(f2.lastIndexOf(File.separator) + 1);
                    String[] fields1 = filename1.split("\\-");
                    String[] fields2 = filename2.split("\\-");
                    if (fields1.length == fields2.length) {
                        return filename2.compareToIgnoreCase(filename1);
                    } else {
                        // Positive when f2 has more fields, which places f2 first.
                        return fields2.length - fields1.length;
                    }
                }
            } );

            // The PackageItem list keeps the sorted order.
            for (int i = 0; i < otaArrayList.size(); i++) {
                PackageItem.addPackageItem(otaList, otaArrayList.get(i));
            }
        }
        return otaList;
    }

    /**
     * Returns 0 for an acceptable name, -2 when the name is well formed but fails a version rule,
     * and -1 for anything else; the caller only tests for 0. Expected form is
     * MODEL-Vnnn[Bnn]-XY_nn[_...date].ota, optionally followed by -from-Vnnn[Bnn]-INSTALLED before
     * the extension. Each step runs only while flag is still true.
     */
    private int checkValidFilename(String filename, String modelName, String fileNameOsVersion, String prefixOsVersion, boolean downgradeFlag, String osVersionDowngradeLowerLimit, boolean securityUpdateFlag, boolean enableDowngradeFlag) {
        String prefix;
        int returnStatus = -1;
        prefix = fileNameOsVersion;
        if (prefixOsVersion != null) {
            // For a newer OS the second character is replaced by that OS's prefix letter. For
            // example, installed EN_52 with prefix R gives ER_52. Without a prefix the installed
            // version is used unchanged.
            prefix = fileNameOsVersion.substring(0, 1) + prefixOsVersion.substring(0, 1) + fileNameOsVersion.substring(2, 5);
        }
        // Drops the four-character extension, which the filter regex guarantees.
        filename = filename.substring(0, filename.length() - 4);
        String[] filenameFields = filename.split("\\-");
        // Only 3-field names, or 6-field names with a from clause, go on.
        boolean flag = (filenameFields.length == 3 || filenameFields.length == 6) ? true : false;
        String[] versionFields = null;
        if (flag) {
            // The version field must split into 2 or 3 underscore parts.
            versionFields = filenameFields[2].split("\\_");
            flag = (versionFields.length == 2 || versionFields.length == 3) ? true : false;
        }
        if (flag) {
            flag = (filenameFields[0].equals(modelName)) ? true : false;
        }
        if (flag) {
            // Build field is V plus three digits, optionally followed by B plus two digits, as in
            // V100 or V100B05.
            flag = (filenameFields[1].length() == 4 || filenameFields[1].length() == 7) ? true : false;
            if (flag) {
                flag = (filenameFields[1].substring(0, 1).equals("V") && Util.isNumber(filenameFields[1].substring(1, 4), false)) ? true : false;
            }
            if (flag && filenameFields[1].length() == 7) {
                flag = (filenameFields[1].substring(4, 5).equals("B") && Util.isNumber(filenameFields[1].substring(5, 7), false)) ? true : false;
            }
        }
        if (flag) {
            // Two-letter part must equal the first two characters of prefix, for example EN for
            // same-OS files or ER for the newer-OS example.
            flag = (versionFields[0].length() == 2 && versionFields[0].equals(prefix.substring(0, 2))) ? true : false;
            if (flag) {
                flag = (versionFields[1].length() == 2 && Util.isNumber(versionFields[1], false)) ? true : false;
            }
            if (flag) {
                String allowDowngradeSecurityPatchDate = "";
                // An optional third part must end in eight characters accepted by Util.isDate; a
                // shorter third part rejects the name with -1.
                if (versionFields.length == 3) {
                    if (versionFields[2].length() >= 8) {
                        allowDowngradeSecurityPatchDate = versionFields[2].substring(versionFields[2].length() - 8);
                        flag = (Util.isDate(allowDowngradeSecurityPatchDate)) ? true : false;
                    } else {
                        flag = false;
                    }
                }
                // When downgrades are unlocked, none of the three version rules below apply.
                if (flag && !enableDowngradeFlag) {
                    // For a newer OS the date part is required and must be at or after the
                    // device's security patch with dashes removed; both are compared as strings of
                    // digits. No date gives -1, and an earlier date gives -2.
                    if (securityUpdateFlag) {
                        if (versionFields.length == 3 && !allowDowngradeSecurityPatchDate.isEmpty()) {
                            if (allowDowngradeSecurityPatchDate.compareTo(Build.VERSION.SECURITY_PATCH.replace("-", "")) >= 0) {
                                flag = true;
                            } else {
                                flag = false;
                                returnStatus = -2;
                            }
                        } else {
                            flag = false;
                        }
                    } else if (downgradeFlag) {
                        String lowerLimit = "";
                        if (osVersionDowngradeLowerLimit.length() >= 2) {
                            lowerLimit = osVersionDowngradeLowerLimit.substring(osVersionDowngradeLowerLimit.length() - 2);
                        }
                        if (versionFields[1].compareTo(lowerLimit) >= 0) {
                            flag = true;
                        } else {
                            flag = false;
                            returnStatus = -2;
                        }
                    } else {
                        // Otherwise the build must be strictly newer than characters 3 to 4 of
                        // prefix. With EN_52 installed, 52 gives -2 and 53 passes.
                        if (versionFields[1].compareTo(prefix.substring(3, 5)) > 0) {
                            flag = true;
                        } else {
                            flag = false;
                            returnStatus = -2;
                        }
                    }
                }
            }
        }
        // A 6-field name must have from as its fourth field, a fifth field in the same V format,
        // and a sixth field equal to the installed version. For example,
        // ETL10-V110-EN_53-from-V100-EN_52.ota is accepted only while EN_52 is installed.
        if (flag && filenameFields.length == 6) {
            flag = (filenameFields[3].equals("from")) ? true : false;
        }
        if (flag && filenameFields.length == 6) {
            flag = (filenameFields[4].length() == 4 || filenameFields[4].length() == 7) ? true : false;
            if (flag) {
                flag = (filenameFields[4].substring(0, 1).equals("V") && Util.isNumber(filenameFields[4].substring(1, 4), false)) ? true : false;
            }
            if (flag && filenameFields[4].length() == 7) {
                flag = (filenameFields[4].substring(4, 5).equals("B") && Util.isNumber(filenameFields[4].substring(5, 7), false)) ? true : false;
            }
        }
        if (flag && filenameFields.length == 6) {
            flag = (filenameFields[5].equals(fileNameOsVersion)) ? true : false;
        }
        if (flag) {
            return 0;
        }
        return returnStatus;
    }

    /**
     * Strips the extension and returns the first five characters of the third hyphen field, so
     * ETL10-V100-EN_50.ota gives EN_50. For names accepted by checkValidFilename that field is
     * always at least five characters long.
     */
    private String getVersionOsFilename(String filename) {
        filename = filename.substring(0, filename.length() - 4);
        String[] filenameFields = filename.split("\\-");
        return filenameFields[2].substring(0, 5);
    }

    /**
     * Each show method sets the visibility of every sibling in its section, so exactly one
     * sub-panel is visible afterwards; the run panel is always hidden here.
     */
    private void showServerWaitMomentLayout() {
        findViewById(R.id.layout_server).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_wait_moment).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_message).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message_downgrade_lower_limit).setVisibility(View.GONE);
        findViewById(R.id.layout_server_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Title id -1 hides the title; the cancel button is shown only when messageCancelFlag is true.
     */
    private void showServerMessageLayout(int titleResourceId, int titleForegroundColor, int bodyResourceId, boolean messageCancelFlag) {
        findViewById(R.id.layout_server).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message).setVisibility(View.VISIBLE);
        if (titleResourceId != -1) {
            findViewById(R.id.textView_server_message_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_server_message_title)).setText(titleResourceId);
            ((TextView)findViewById(R.id.textView_server_message_title)).setTextColor(titleForegroundColor);
        } else {
            findViewById(R.id.textView_server_message_title).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.textView_server_message_body)).setText(bodyResourceId);
        findViewById(R.id.button_server_message_cancel).setVisibility(messageCancelFlag ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_server_message_downgrade_lower_limit).setVisibility(View.GONE);
        findViewById(R.id.layout_server_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Shows the limit panel with text from a resource id, used for the fixed no-limit and
     * cannot-downgrade texts.
     */
    private void showServerMessageDowngradeLowerLimitLayout(int downgradeLowerLimitResourceId) {
        findViewById(R.id.layout_server).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message_downgrade_lower_limit).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textView_server_message_downgrade_lower_limit_body)).setText(downgradeLowerLimitResourceId);
        findViewById(R.id.layout_server_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Same panel, but with the literal limit string read in createMainActivity.
     */
    private void showServerMessageDowngradeLowerLimitLayout(String downgradeLowerLimit) {
        findViewById(R.id.layout_server).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message_downgrade_lower_limit).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textView_server_message_downgrade_lower_limit_body)).setText(downgradeLowerLimit);
        findViewById(R.id.layout_server_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Shows the server package list and hides the rest of the server section.
     */
    private void showServerPackageLayout() {
        findViewById(R.id.layout_server).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_server_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message).setVisibility(View.GONE);
        findViewById(R.id.layout_server_message_downgrade_lower_limit).setVisibility(View.GONE);
        findViewById(R.id.layout_server_package).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Waiting view shown from the WAIT_MOMENT message until the list is built 500 ms later.
     */
    private void showLocalWaitMomentLayout() {
        findViewById(R.id.layout_local).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_wait_moment).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_message).setVisibility(View.GONE);
        findViewById(R.id.layout_local_package).setVisibility(View.GONE);
        findViewById(R.id.layout_local_expand_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Used for the no-image message; -1 hides the title, and the cancel button follows
     * messageCancelFlag.
     */
    private void showLocalMessageLayout(int titleResourceId, int titleForegroundColor, int bodyResourceId, boolean messageCancelFlag) {
        findViewById(R.id.layout_local).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_local_message).setVisibility(View.VISIBLE);
        if (titleResourceId != -1) {
            findViewById(R.id.textView_local_message_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_local_message_title)).setText(titleResourceId);
            ((TextView)findViewById(R.id.textView_local_message_title)).setTextColor(titleForegroundColor);
        } else {
            findViewById(R.id.textView_local_message_title).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.textView_local_message_body)).setText(bodyResourceId);
        findViewById(R.id.button_local_message_cancel).setVisibility(messageCancelFlag ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_local_package).setVisibility(View.GONE);
        findViewById(R.id.layout_local_expand_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Flat list, chosen when only the device's own OS produced packages.
     */
    private void showLocalPackageLayout() {
        findViewById(R.id.layout_local).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_local_message).setVisibility(View.GONE);
        findViewById(R.id.layout_local_package).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_expand_package).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Grouped list, used for every other non-empty mix of OS groups.
     */
    private void showLocalExpandPackageLayout() {
        findViewById(R.id.layout_local).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_local_wait_moment).setVisibility(View.GONE);
        findViewById(R.id.layout_local_message).setVisibility(View.GONE);
        findViewById(R.id.layout_local_package).setVisibility(View.GONE);
        findViewById(R.id.layout_local_expand_package).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Hides the server and local sections and shows the progress sub-panel; the progress value is
     * passed straight to the ProgressBar.
     */
    private void showRunProgressLayout(String stateMessage, String version, boolean indeterminateProgress, int progress, boolean cancelButtonVisible) {
        findViewById(R.id.layout_server).setVisibility(View.GONE);
        findViewById(R.id.layout_local).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run_progress).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textView_run_progress_state)).setText(stateMessage);
        ((TextView)findViewById(R.id.textView_run_progress_version)).setText(version);
        ((ProgressBar)findViewById(R.id.progressBar_run_progress_state)).setIndeterminate(indeterminateProgress);
        ((ProgressBar)findViewById(R.id.progressBar_run_progress_state)).setProgress(progress);
        findViewById(R.id.button_run_progress_cancel).setVisibility(cancelButtonVisible ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_run_wait_message).setVisibility(View.GONE);
        findViewById(R.id.layout_run_message).setVisibility(View.GONE);
    }

    /**
     * In-progress text shown while the state is 6.
     */
    private void showRunWaitMessageLayout(int messageResourceId) {
        findViewById(R.id.layout_server).setVisibility(View.GONE);
        findViewById(R.id.layout_local).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_run_wait_message).setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.textView_run_wait_message)).setText(messageResourceId);
        findViewById(R.id.layout_run_message).setVisibility(View.GONE);
    }

    /**
     * Error panel for resource-id bodies, such as the update-failed and insufficient-space texts.
     */
    private void showRunMessageLayout(int titleResourceId, int titleForegroundColor, int bodyResourceId, boolean messageCancelFlag) {
        findViewById(R.id.layout_server).setVisibility(View.GONE);
        findViewById(R.id.layout_local).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_run_wait_message).setVisibility(View.GONE);
        findViewById(R.id.layout_run_message).setVisibility(View.VISIBLE);
        if (titleResourceId != -1) {
            findViewById(R.id.textView_run_message_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_run_message_title)).setText(titleResourceId);
            ((TextView)findViewById(R.id.textView_run_message_title)).setTextColor(titleForegroundColor);
        } else {
            findViewById(R.id.textView_run_message_title).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.textView_run_message_body)).setText(bodyResourceId);
        findViewById(R.id.button_run_message_cancel).setVisibility(messageCancelFlag ? View.VISIBLE : View.GONE);
    }

    /**
     * String-body overload, needed for the battery message, which has the minimum level formatted
     * into it.
     */
    private void showRunMessageLayout(int titleResourceId, int titleForegroundColor, String bodyString, boolean messageCancelFlag) {
        findViewById(R.id.layout_server).setVisibility(View.GONE);
        findViewById(R.id.layout_local).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_run_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_run_wait_message).setVisibility(View.GONE);
        findViewById(R.id.layout_run_message).setVisibility(View.VISIBLE);
        if (titleResourceId != -1) {
            findViewById(R.id.textView_run_message_title).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.textView_run_message_title)).setText(titleResourceId);
            ((TextView)findViewById(R.id.textView_run_message_title)).setTextColor(titleForegroundColor);
        } else {
            findViewById(R.id.textView_run_message_title).setVisibility(View.GONE);
        }
        ((TextView)findViewById(R.id.textView_run_message_body)).setText(bodyString);
        findViewById(R.id.button_run_message_cancel).setVisibility(messageCancelFlag ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides all three top sections so the first handler message starts from a blank screen.
     */
    private void dismissAllLayout() {
        findViewById(R.id.layout_server).setVisibility(View.GONE);
        findViewById(R.id.layout_local).setVisibility(View.GONE);
        findViewById(R.id.layout_run).setVisibility(View.GONE);
    }

    /**
     * Returns true only when every permission is already granted. Otherwise it requests just the
     * missing ones and returns false, and the answer arrives in onRequestPermissionsResult under
     * PERMISSION_REQUEST_CODE.
     */
    private boolean checkPermission(String[] permissions) {
        final ArrayList<String> deniedPermissions = new ArrayList<>();
        boolean allowedFlag = false;
        for (int i = 0; i < permissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if (deniedPermissions.isEmpty()) {
            allowedFlag = true;
        } else {
            ActivityCompat.requestPermissions(this, deniedPermissions.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
        return allowedFlag;
    }

    /**
     * Registered in createMainActivity and unregistered in onDestroy.
     */
    private LocalBroadcastReceiver mLocalBroadcastReceiver = new LocalBroadcastReceiver();

    /**
     * Acts on UPDATE_COMPLETED only while the state is 7, moving it to 8 before posting. A
     * repeated broadcast, or one arriving after createMainActivity has already handled state 7,
     * therefore does nothing.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case VerifyInstallPackageIntentService.ACTION_UPDATE_COMPLETED:
                    if (DownloadInfo.getDownloadState(getApplicationContext()) == 7) {
                        Log.d(TAG, "LocalBroadcastReceiver | ACTION_UPDATE_COMPLETED");
                        DownloadInfo.putDownloadState(getApplicationContext(), 8);
                        handlerUpdatedImage();
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
