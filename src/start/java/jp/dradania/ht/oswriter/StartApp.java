/*
 * The README's start: MainActivity launched under Robolectric on Phone's Android 9 device profile
 * (SDK 28, build ETL10_EN_52, storage permissions granted), with the files of the folder given as
 * -Dota.dir copied to the storage root. It prints what the screen shows once the list is built.
 */
package jp.dradania.ht.oswriter;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Phone.android9();
        String storageRoot = Phone.storageRoot().getPath();
        File[] files = new File(System.getProperty("ota.dir", "")).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    Util.copyFile(file.getPath(), storageRoot + File.separator + file.getName());
                }
            }
        }

        MainActivity activity = Phone.launch();

        System.out.println("== " + text(activity, R.id.textView_current_version) + ": " + text(activity, R.id.textView_installed_version));
        System.out.println("== " + text(activity, R.id.textView_server) + ": " + text(activity, R.id.textView_server_message_downgrade_lower_limit_body));
        System.out.println("== " + text(activity, R.id.textView_local) + ":");
        List<String> rows = rows(activity);
        if (rows.isEmpty()) {
            rows.add(text(activity, R.id.textView_local_message_body));
        }
        for (String row : rows) {
            System.out.println("   " + row);
        }
    }

    /** The rows as shown: the flat list, or each group in brackets followed by its children. */
    static List<String> rows(MainActivity activity) {
        List<String> rows = new ArrayList<>();
        if (activity.findViewById(R.id.layout_local_package).getVisibility() == View.VISIBLE) {
            ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView_local_package)).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                rows.add(((PackageItem) adapter.getItem(i)).mDescription);
            }
        }
        if (activity.findViewById(R.id.layout_local_expand_package).getVisibility() == View.VISIBLE) {
            ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.listView_local_expand_package)).getExpandableListAdapter();
            for (int group = 0; group < adapter.getGroupCount(); group++) {
                rows.add("[" + adapter.getGroup(group) + "]");
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    rows.add(((PackageItem) adapter.getChild(group, child)).mDescription);
                }
            }
        }
        return rows;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
