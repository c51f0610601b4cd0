package jp.dradania.ht.oswriter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The phone a test starts the app on (its SDK, build, storage and battery), and what a person sees.
 */
final class Phone {
    static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** SDK_INT and Build.DISPLAY of the phone; Robolectric puts both back after the test. */
    static void profile(int sdk, String display) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", display);
        shadowOf(app()).grantPermissions(Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK);
    }

    static void android9() {
        profile(28, "ETL10_EN_52");
        // LocalBroadcastManager keeps the first test's application in a static field
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        shadowOf(app()).grantPermissions(STORAGE_PERMISSIONS);
    }

    static File storageRoot() {
        return new File(Util.getInternalExternalStoragePath(app(), false)[0]);
    }

    /** Empty files at the top of the storage root; listing reads only their names. */
    static void put(String... names) throws IOException {
        for (String name : names) {
            new FileOutputStream(new File(storageRoot(), name)).close();
        }
    }

    /** A readable zip, which the recovery stand-in accepts as a signed package. */
    static File zip(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("payload.bin"));
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    static void battery(int percent) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Launches MainActivity and waits the 500 ms after which the list is built. */
    static MainActivity launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitMoment();
        return activity;
    }

    static void waitMoment() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Every text shown under the view, one a line. */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    static String texts(Dialog dialog) {
        return texts(dialog.getWindow().getDecorView());
    }
}
