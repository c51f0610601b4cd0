/*
 * Holds one installable package entry, either a download described by a JSON array or a file
 * picked on the device. parseJson filters that array against the current model version. For each
 * entry it keeps, it stores the full-package URL and sizes, plus an optional differential package
 * from that version. addPackageItem appends a local-file entry with no URLs. A split count of 1 is
 * stored as 0, so 0 means the package is a single part.
 */
package jp.dradania.ht.oswriter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PackageItem {
    public String mDescription;
    public String mUrl;
    /**
     * 0 for a single part; parseJson turns a JSON value of 1 into 0.
     */
    public int mSplitNum;
    public long mTotalSize;

    /**
     * Empty, with count and size 0, when no usable differential package from the current version
     * exists.
     */
    public String mDiffUrl;
    public int mDiffSplitNum;
    public long mDiffTotalSize;

    /**
     * Empty for entries from parseJson; the full path for entries made by addPackageItem.
     */
    public String mLocalFilename;

    /**
     * Field-by-field copy; the String fields refer to the same immutable strings.
     */
    public PackageItem(PackageItem packageItem){
        mDescription=packageItem.mDescription;
        mUrl=packageItem.mUrl;
        mSplitNum=packageItem.mSplitNum;
        mTotalSize=packageItem.mTotalSize;
        mDiffUrl=packageItem.mDiffUrl;
        mDiffSplitNum=packageItem.mDiffSplitNum;
        mDiffTotalSize=packageItem.mDiffTotalSize;
        mLocalFilename=packageItem.mLocalFilename;
    }
    public PackageItem(String description, String url, int splitNum, long totalSize, String diffUrl, int diffSplitNum, long diffTotalSize, String localFilename){
        mDescription=description;
        mUrl=url;
        mSplitNum=splitNum;
        mTotalSize=totalSize;
        mDiffUrl=diffUrl;
        mDiffSplitNum=diffSplitNum;
        mDiffTotalSize=diffTotalSize;
        mLocalFilename=localFilename;
    }
    /**
     * Returns an empty list when jsonStr is not a JSON array; array elements that are not objects
     * are skipped.
     */
    public static ArrayList<PackageItem> parseJson(String jsonStr, String modelVersion, boolean usesPlatformTools){
        ArrayList<PackageItem> packageItemArrayList_return=new ArrayList<PackageItem>();

        // modelVersion needs at least five characters with digits at indexes 3 and 4, or this
        // throws. E.g. a value of the form XXXNN gives the number NN here and the prefix XXX,
        // which is compared against each description below.
        int currentModelVersionInt=Integer.parseInt(modelVersion.substring(3, 5));

        JSONArray jsonArrayResponse=null;
        try {
            jsonArrayResponse = new JSONArray(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(jsonArrayResponse!=null) {
            // Declared outside the loop, but every kept entry either overwrites them from its own
            // diff object or resets them below, so no values pass from one entry to the next.
            String diffUrl_temp="";
            int diffSplitNum_temp=0;
            long diffTotalSize_temp=0;
            for (int i = 0; i < jsonArrayResponse.length(); i++) {
                JSONObject jsonObject_item = jsonArrayResponse.optJSONObject(i);
                if (jsonObject_item != null) {
                    String description = jsonObject_item.optString("newDescription");
                    String url = jsonObject_item.optString("url");
                    int splitNum = jsonObject_item.optInt("splitNum");
                    if(splitNum==1){
                        splitNum=0;
                    }
                    long totalSize = jsonObject_item.optLong("totalSize");

                    String[] descriptionSplit = description.split("-");

                    // Skips an entry if it has no description or URL, or is split with no total
                    // size. It is also skipped if its description is not "name-XXXNN", or its
                    // prefix differs from this model's. Without usesPlatformTools, entries with a
                    // version that is not two digits, or not above the current one, are skipped,
                    // e.g. current 12 keeps 13 and drops 12.
                    if ((description.length() == 0) || (url.length() == 0) || ((splitNum != 0) && (totalSize == 0)) || (descriptionSplit.length != 2) || (descriptionSplit[1].length() != 5) || !descriptionSplit[1].substring(0, 3).equals(modelVersion.substring(0, 3)) || !usesPlatformTools && (!descriptionSplit[1].substring(3, 5).matches("[0-9]{2}") || Integer.parseInt(descriptionSplit[1].substring(3, 5)) <= currentModelVersionInt)) {
                        continue;
                    }

                    // The differential package sits under a key built from the exact current
                    // version, so only a diff starting from this version is taken.
                    JSONObject jsonObject_item_diff = jsonObject_item.optJSONObject("from_" + modelVersion);
                    if(jsonObject_item_diff!=null){
                        diffUrl_temp=jsonObject_item_diff.optString("url");
                        diffSplitNum_temp=jsonObject_item_diff.optInt("splitNum");
                        if(diffSplitNum_temp==1){
                            diffSplitNum_temp=0;
                        }
                        diffTotalSize_temp=jsonObject_item_diff.optLong("totalSize");
                    }
                    // A diff that is missing, has no URL, or is split with no total size is
                    // dropped, and the entry is kept as a full package only.
                    if((jsonObject_item_diff==null)||(diffUrl_temp.length()==0)||((diffSplitNum_temp!=0)&&(diffTotalSize_temp==0))){
                        diffUrl_temp="";
                        diffSplitNum_temp=0;
                        diffTotalSize_temp=0;
                    }

                    packageItemArrayList_return.add(new PackageItem(description, url, splitNum, totalSize, diffUrl_temp, diffSplitNum_temp, diffTotalSize_temp, ""));
                }
            }
        }

        return packageItemArrayList_return;
    }
    public static void addPackageItem(ArrayList<PackageItem> packageItemArrayList, String selectedFile){
        // The description is the bare file name and the full path goes into mLocalFilename; URLs,
        // counts and sizes are empty or 0.
        packageItemArrayList.add(new PackageItem(new File(selectedFile).getName(), "", 0, 0, "", 0, 0, selectedFile));
    }
}
