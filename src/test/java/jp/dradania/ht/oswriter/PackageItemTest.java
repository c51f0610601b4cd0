/*
 * Checks the two ways PackageItem makes items: parsing a JSON list against the installed image
 * name, and wrapping a file picked from storage. describe writes each item's fields on one line,
 * so a whole list is compared as a single string.
 */
package jp.dradania.ht.oswriter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageItemTest {
    /**
     * The entries vary the model prefix, an empty url, the shape of the name, zero size and the
     * diff keys. The list ends with a bare 7 that is not an object.
     */
    private static final String LIST = "["
            + "{'newDescription':'img-AB113','url':'u13','splitNum':1,'totalSize':100,'from_AB112':{'url':'d13','splitNum':2,'totalSize':50}},"
            + "{'newDescription':'img-AB112','url':'u12'},"
            + "{'newDescription':'img-AC114','url':'u14'},"
            + "{'newDescription':'img-AB114','url':''},"
            + "{'newDescription':'img-AB115-b','url':'u15'},"
            + "{'newDescription':'img-AB1160','url':'u16'},"
            + "{'newDescription':'img-AB117','url':'u17','splitNum':3,'totalSize':0},"
            + "{'newDescription':'img-AB118','url':'u18','splitNum':3,'totalSize':300,'from_AB111':{'url':'d11'}},"
            + "7]";

    private static String describe(List<PackageItem> items) {
        StringBuilder out = new StringBuilder();
        for (PackageItem item : items) {
            out.append(item.mDescription).append(' ').append(item.mUrl).append(' ').append(item.mSplitNum).append(' ').append(item.mTotalSize)
                    .append(" diff:").append(item.mDiffUrl).append(' ').append(item.mDiffSplitNum).append(' ').append(item.mDiffTotalSize).append('\n');
        }
        return out.toString();
    }

    @Test
    public void keepsNewerEntriesOfThisModelWithTheirOwnDiff() {
        // With AB112 installed and false passed, only AB113 and AB118 remain. AB113 takes its diff
        // from from_AB112, while AB118's from_AB111 is not used. AB113's splitNum of 1 is reported
        // as 0.
        assertEquals("img-AB113 u13 0 100 diff:d13 2 50\nimg-AB118 u18 3 300 diff: 0 0\n", describe(PackageItem.parseJson(LIST, "AB112", false)));
        // Passing true also keeps AB112, the installed image itself.
        assertEquals("img-AB113 u13 0 100 diff:d13 2 50\nimg-AB112 u12 0 0 diff: 0 0\nimg-AB118 u18 3 300 diff: 0 0\n",
                describe(PackageItem.parseJson(LIST, "AB112", true)));
        // Truncated JSON yields an empty list, and the parse does not throw.
        assertTrue(PackageItem.parseJson("[{'newDescription':", "AB112", false).isEmpty());
    }

    @Test
    public void aPickedFileBecomesAnItemNamedAfterIt() {
        ArrayList<PackageItem> items = new ArrayList<>();
        // The item's description is the file name, its url is empty and its sizes are 0. It keeps
        // the full path as the local filename.
        PackageItem.addPackageItem(items, "/storage/emulated/0/ETL10-V110-EN_53.ota");
        assertEquals("ETL10-V110-EN_53.ota  0 0 diff: 0 0\n", describe(items));
        assertEquals("/storage/emulated/0/ETL10-V110-EN_53.ota", items.get(0).mLocalFilename);
    }
}
