/*
 * Static helpers used across the app: model and version strings from build properties, number and
 * date checks, human-readable sizes, and lists of storage roots. It also covers recovery path
 * mapping, battery level, file copying, and reflective calls into hidden platform classes. The
 * reflective and I/O helpers catch their checked exceptions, print them, and return a default,
 * null, an empty array or false instead of throwing. wipePersistentData relies on
 * serviceManagerGetService to reach the persistent data block service.
 */
package jp.dradania.ht.oswriter;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class Util {
    private static final String TAG = "OSWriter";

    // modelName ---------------------------------------------------------------
    public static String getModelName() {
        String modelName = Build.MODEL;
        // Builds whose display id contains _CN_ or _CR_ get an A appended, e.g. model M becomes
        // MA.
        if (Build.DISPLAY.contains("_CN_") || Build.DISPLAY.contains("_CR_")) {
            modelName += "A";
        }

        return modelName;
    }

    public static String getModelNameNoHyphen() {
        // Uses the raw model, so the A suffix from getModelName is never added here.
        return Build.MODEL.replace("-", "");
    }

    /**
     * Tags are tried in the order EN, CN, ER, CR and the first one found wins; the result is the
     * text after the tag's leading underscore. E.g. name_EN_12345 gives EN_12345. With no tag, the
     * last five characters are returned, which needs a name of at least five characters.
     */
    public static String getVersion(String platformVersionName) {
        String[] versionTags = {"_EN_", "_CN_", "_ER_", "_CR_"};
        String version = null;
        int splitPoint;
        for (int i = 0; i < versionTags.length; i++) {
            splitPoint = platformVersionName.lastIndexOf(versionTags[i]);
            if (splitPoint != -1) {
                version = platformVersionName.substring(splitPoint + 1);
                // Setting i to the array length stops the loop after the first tag that matches.
                i = versionTags.length;
            }
        }
        if (version == null) {
            version = platformVersionName.substring(platformVersionName.length() - 5);
        }
        return version;
    }

    public static boolean isNumber(String val, boolean useSymbol) {
        Pattern pattern;

        // Whole-string match of one or more digits; with useSymbol an optional leading + or - is
        // allowed, so -12 passes only then, and an empty string never passes.
        String regExp = "^[0-9]+$";
        if (useSymbol) {
            regExp = "^[+-]?" + regExp.substring(1);
        }
        pattern = Pattern.compile(regExp);
        return pattern.matcher(val).find();
    }

    public static boolean isDate(String val) {
        // Exactly eight characters in year, month, day order; non-lenient parsing rejects
        // impossible values such as month 13 or a day past the month's end.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
        boolean isValid = false;

        if (val.length() == 8) {
            simpleDateFormat.setLenient(false);
            try {
                simpleDateFormat.parse(val);
                isValid = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return isValid;
    }

    /**
     * Divides by 1024 while the value is above 1024 and the unit index is below maxUnit, then
     * rounds up to maxFractionDigits. E.g. 1536 with maxUnit 3 and one digit becomes 1.5 at KB;
     * 1.5 is not above 1024, so maxUnit becomes 1, giving 1.5 KB. Exactly 1024 stays in bytes and
     * shows as 1,024 B because of US grouping.
     */
    public static String convertUnitSize(long size, int maxUnit, int maxFractionDigits) {
        double convertedSize = size;
        String[] unit = {"B", "KB", "MB", "GB", "TB"};
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        int i = 0;
        while ((i < unit.length - 1) && (i < maxUnit)) {
            if (convertedSize > 1024) {
                convertedSize /= 1024;
            } else {
                // The value fits the current unit, so the unit index is fixed here and i is pushed
                // past the end to leave the loop.
                maxUnit = i;
                i = unit.length;
            }
            i++;
        }

        nf.setMaximumFractionDigits(maxFractionDigits);
        // UP rounds away from zero, so 1.01 with one fraction digit shows as 1.1.
        nf.setRoundingMode(RoundingMode.UP);
        return nf.format(convertedSize) + " " + unit[maxUnit];
    }

    /**
     * Lists storage roots by cutting each app files dir at "/Android/data/". It keeps the volumes
     * whose isExternalStorageRemovable equals removable, so false lists the internal storage.
     */
    public static String[] getInternalExternalStoragePath(Context context, boolean removable) {
        String[] storagePaths = {};
        File[] externalFilesDirs = context.getExternalFilesDirs(null);
        ArrayList<String> storagePathList = new ArrayList<String>();
        int splitPoint;
        for (int i = 0; i < externalFilesDirs.length; i++) {
            // Entries are null for storage that is not currently available.
            if (externalFilesDirs[i] != null) {
                if (Environment.isExternalStorageRemovable(externalFilesDirs[i]) == removable) {
                    String externalFilesDirPath = externalFilesDirs[i].getAbsolutePath();
                    splitPoint = externalFilesDirPath.indexOf("/Android/data/");
                    // A dir with no /Android/data/ part, or one where that part starts the path,
                    // yields no root. E.g. /storage/emulated/0/Android/data/pkg/files gives
                    // /storage/emulated/0.
                    if ((splitPoint != -1) && (splitPoint != 0)) {
                        storagePathList.add(externalFilesDirPath.substring(0, splitPoint));
                    }
                }
            }
        }

        storagePaths = storagePathList.toArray(storagePaths);
        return storagePaths;
    }

    /**
     * Lists mount paths of readable volumes whose disk reports isSd, calling hidden
     * StorageManager, volume and disk methods through reflection. getDeclaredMethod looks only at
     * the runtime class itself. Any reflection failure ends the scan and returns the paths found
     * so far.
     */
    public static String[] getSdStoragePath(Context context) {
        String[] storagePaths = {};
        ArrayList<String> storagePathList = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            List<Object> volumes = (List<Object>) storageManager.getClass().getDeclaredMethod("getVolumes").invoke(storageManager);
            for (int i = 0; i < volumes.size(); i++) {
                if ((boolean) volumes.get(i).getClass().getDeclaredMethod("isMountedReadable").invoke(volumes.get(i))) {
                    // Volumes that report no disk are skipped by the null check below.
                    Object object_disk = volumes.get(i).getClass().getDeclaredMethod("getDisk").invoke(volumes.get(i));
                    if ((object_disk != null) && ((boolean) object_disk.getClass().getDeclaredMethod("isSd").invoke(object_disk))) {
                        storagePathList.add(((File) volumes.get(i).getClass().getDeclaredMethod("getPath").invoke(volumes.get(i))).getAbsolutePath());
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        storagePaths = storagePathList.toArray(storagePaths);
        return storagePaths;
    }

    /**
     * Same scan as getSdStoragePath, but keeps volumes whose disk reports isUsb.
     */
    public static String[] getUsbStoragePath(Context context) {
        String[] storagePaths = {};
        ArrayList<String> storagePathList = new ArrayList<String>();
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {
            List<Object> volumes = (List<Object>) storageManager.getClass().getDeclaredMethod("getVolumes").invoke(storageManager);
            for (int i = 0; i < volumes.size(); i++) {
                if ((boolean) volumes.get(i).getClass().getDeclaredMethod("isMountedReadable").invoke(volumes.get(i))) {
                    Object object_disk = volumes.get(i).getClass().getDeclaredMethod("getDisk").invoke(volumes.get(i));
                    if ((object_disk != null) && ((boolean) object_disk.getClass().getDeclaredMethod("isUsb").invoke(object_disk))) {
                        storagePathList.add(((File) volumes.get(i).getClass().getDeclaredMethod("getPath").invoke(volumes.get(i))).getAbsolutePath());
                    }
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        storagePaths = storagePathList.toArray(storagePaths);
        return storagePaths;
    }

    public static String convertToRecoveryStoragePath(String filename) {
        if (filename.startsWith("/storage/emulated/")) {
            // /storage/emulated is 17 characters, so the user number and the rest are kept:
            // /storage/emulated/0/x becomes /data/media/0/x.
            filename = "/data/media" + filename.substring(17);
        }
        return filename;
    }

    public static boolean isDataMediaPath(String filename) {
        // The trailing slash is required, so /data/media on its own does not match.
        return filename.startsWith("/data/media/");
    }

    public static boolean isInternalStoragePath(String filename) {
        return filename.startsWith("/storage/emulated/");
    }

    public static int getBatteryLevel(Context context) {
        // Passing a null receiver registers nothing and returns the last sticky battery broadcast.
        Intent sticky_intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = sticky_intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = sticky_intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Integer percent, truncated: level 45 of scale 100 gives 45, and level 2 of scale 3 gives
        // 66.
        int batteryLevel = 100 * level / scale;
        Log.d(TAG, "getBatteryLevel | batteryLevel:[" + batteryLevel + "%]");
        return batteryLevel;
    }

    public static String trimEnd(String str) {
        if (str != null) {
            // Removes trailing spaces only, not other whitespace. The first non-space found from
            // the end sets the cut, and i = 0 ends the loop. Null and empty strings are returned
            // as given.
            for (int i = str.length() - 1; i >= 0; i--) {
                if (str.charAt(i) != ' ') {
                    str = str.substring(0, i + 1);
                    i = 0;
                }
            }
        }
        return str;
    }

    /**
     * Copies in 64 KiB chunks and returns true only when the end of the source was reached without
     * a read or write error. On failure the destination is truncated and deleted; on success it
     * gets the source's modification time. A source that can't be opened returns false without
     * touching the destination.
     */
    public static boolean copyFile(String src_str, String dst_str) {
        boolean returnStatus = false;

        BufferedInputStream bufferedInputStream_src = null;
        try {
            bufferedInputStream_src = new BufferedInputStream(new FileInputStream(src_str));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (bufferedInputStream_src != null) {
            BufferedOutputStream bufferedOutputStream_dst = null;
            try {
                bufferedOutputStream_dst = new BufferedOutputStream(new FileOutputStream(dst_str));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (bufferedOutputStream_dst != null) {
                byte[] buffer = new byte[65536];
                int readBytes = 0;
                boolean flag = true;
                while (flag) {
                    try {
                        readBytes = bufferedInputStream_src.read(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        flag = false;
                    }
                    if (flag) {
                        if (readBytes != -1) {
                            try {
                                bufferedOutputStream_dst.write(buffer, 0, readBytes);
                            } catch (IOException e) {
                                e.printStackTrace();
                                flag = false;
                            }
                        } else {
                            flag = false;
                            returnStatus = true;
                        }
                    }
                }
                try {
                    bufferedOutputStream_dst.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Emptying the file before deleting it leaves no partial data behind even if
                // delete does not succeed.
                if (!returnStatus) {
                    // delete output file if fails
                    createZeroByteFile(dst_str);
                    File file = new File(dst_str);
                    file.delete();
                }
            }

            try {
                bufferedInputStream_src.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (returnStatus) {
            File srcFile = new File(src_str);
            File dstFile = new File(dst_str);
            dstFile.setLastModified(srcFile.lastModified());
        }
        Log.d(TAG, "copyFile(" + src_str + ", " + dst_str + "):[" + returnStatus + "]");
        return returnStatus;
    }

    /**
     * Opening a FileOutputStream creates the file or truncates an existing one to zero bytes;
     * returns false when it can't be opened.
     */
    public static boolean createZeroByteFile(String filename) {
        boolean returnStatus = false;

        try {
            new FileOutputStream(filename).close();
            returnStatus = true;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnStatus;
    }

    public static String getPackageVersionName(Context context, String packageName) {
        // Returned unchanged when the package is not installed.
        String versionName = "UNKNOWN";
        try {
            versionName = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Reads a system property through the hidden SystemProperties.get(key, def) by reflection; def
     * is returned when the class or method can't be reached or the call fails.
     */
    public static String systemPropertiesGet(String key, String def) {
        Class<?> cls = null;
        try {
            cls = Class.forName("android.os.SystemProperties");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method method = null;
        if (cls != null) {
            try {
                method = cls.getMethod("get", String.class, String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (method != null) {
            try {
                return (String) method.invoke(cls, key, def);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return def;
    }

    /**
     * Clears the persistent data block in three steps: get its binder from ServiceManager, turn it
     * into a service proxy through the Stub's asInterface, then call wipe. Each step runs only if
     * the one before it succeeded, so any failure makes the whole call do nothing beyond printing
     * the exception.
     */
    public static void wipePersistentData() {
        IBinder binder = serviceManagerGetService("persistent_data_block");
        Class<?> cls = null;
        if (binder != null) {
            try {
                cls = Class.forName("android.service.persistentdata.IPersistentDataBlockService$Stub");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        Method method = null;
        if (cls != null) {
            try {
                method = cls.getMethod("asInterface", IBinder.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        Object persistentDataBlockService = null;
        if (method != null) {
            try {
                persistentDataBlockService = method.invoke(cls, binder);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        Method wipeMethod = null;
        if (persistentDataBlockService != null) {
            try {
                wipeMethod = persistentDataBlockService.getClass().getMethod("wipe");
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        if (wipeMethod != null) {
            try {
                wipeMethod.invoke(persistentDataBlockService);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up a system service binder by name through the hidden ServiceManager.getService;
     * returns null when the class, the method or the call is unavailable.
     */
    public static IBinder serviceManagerGetService(String name) {
        Class<?> cls = null;
        try {
            cls = Class.forName("android.os.ServiceManager");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Method method = null;
        if (cls != null) {
            try {
                method = cls.getMethod("getService", String.class);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        IBinder binder = null;
        if (method != null) {
            try {
                binder = (IBinder) method.invoke(cls, name);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return binder;
    }

    public static final String CAPTIVE_PORTAL_MODE = "captive_portal_mode";
    public static final int CAPTIVE_PORTAL_MODE_IGNORE = 0;
    public static final int CAPTIVE_PORTAL_MODE_PROMPT = 1;
    public static final int CAPTIVE_PORTAL_MODE_AVOID = 2;
}
