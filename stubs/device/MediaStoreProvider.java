/*
 * Stand-in for the phone's media store (MediaStore.AUTHORITY), which MainBroadcastReceiver asks to
 * forget an installed package. It holds only that delete by "_data=?": a file that exists counts as
 * indexed, as the phone's media scanner would have done, until its row is deleted.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    /** The paths whose rows were deleted since the application started. */
    public static final List<String> deleted = new ArrayList<>();

    static void register() {
        deleted.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = selectionArgs[0];
        if (!"_data=?".equals(selection) || !new File(path).exists() || deleted.contains(path)) {
            return 0;
        }
        deleted.add(path);
        return 1;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
