/*
 * Feeds an ExpandableListView from two index-aligned lists: group titles, and for each group a
 * list of PackageItem rows. setPackageItemArrayList swaps both lists in and notifies the view, and
 * until it is first called every count is zero. Group and child rows are inflated anew on each
 * request and show only their title line. Taps on a child row are routed back to
 * MainActivity.onChildClick.
 */
package jp.dradania.ht.oswriter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PackageExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Created from the constructor's context, which getChildView later casts to MainActivity, so
     * that context must be a MainActivity.
     */
    private LayoutInflater mLayoutInflater;
    /**
     * Group titles; index g here pairs with index g of the child lists below, so both lists must
     * have the same length.
     */
    private ArrayList<String> mPackageGroupArrayList;
    /**
     * One list of PackageItem per group; getChildrenCount, getChild and getChildView index it
     * first by group position, then by child position.
     */
    private ArrayList<ArrayList<PackageItem>> mPackageGroupChildArrayList;

    public PackageExpandableListAdapter(Context context){
        mLayoutInflater=LayoutInflater.from(context);
    }

    @Override
    public int getGroupCount() {
        return (mPackageGroupArrayList!=null)?mPackageGroupArrayList.size():0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Once set, the child list must hold an entry for every group position, or get throws
        // IndexOutOfBoundsException.
        return (mPackageGroupChildArrayList!=null)?mPackageGroupChildArrayList.get(groupPosition).size():0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return (mPackageGroupArrayList!=null)?mPackageGroupArrayList.get(groupPosition):null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return (mPackageGroupChildArrayList!=null)?mPackageGroupChildArrayList.get(groupPosition).get(childPosition):null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, matching hasStableIds false; child ids repeat across groups,
        // e.g. the first child of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated each time, so no view state carries
        // over between positions.
        View groupView=mLayoutInflater.inflate(R.layout.package_list_group, null);

        TextView textView_list_group_title=groupView.findViewById(R.id.textView_list_group_title);
        textView_list_group_title.setText(mPackageGroupArrayList.get(groupPosition));

        View textView_list_group_message=groupView.findViewById(R.id.textView_list_group_message);
        // Only the title is shown; the message line stays in the layout but takes no space.
        textView_list_group_message.setVisibility(View.GONE);

        return groupView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getChildView(int finalGroupPosition, int finalChildPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final View itemView=mLayoutInflater.inflate(R.layout.package_list_item, null);

        PackageItem packageItem_list_item=mPackageGroupChildArrayList.get(finalGroupPosition).get(finalChildPosition);

        TextView textView_list_item_title=itemView.findViewById(R.id.textView_list_item_title);
        textView_list_item_title.setText(packageItem_list_item.mDescription);

        View textView_list_item_message=itemView.findViewById(R.id.textView_list_item_message);
        textView_list_item_message.setVisibility(View.GONE);

        // The row and both text views get the same handler, so a tap on any of them reaches
        // MainActivity.onChildClick with id 0. getParent is read at click time, giving the list
        // the row is attached to at that moment.
        itemView.findViewById(R.id.package_list_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onChildClick((ExpandableListView) itemView.getParent(), itemView, finalGroupPosition, finalChildPosition, 0);
            }
        });

        itemView.findViewById(R.id.textView_list_item_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onChildClick((ExpandableListView) itemView.getParent(), itemView, finalGroupPosition, finalChildPosition, 0);
            }
        });

        itemView.findViewById(R.id.textView_list_item_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onChildClick((ExpandableListView) itemView.getParent(), itemView, finalGroupPosition, finalChildPosition, 0);
            }
        });

        return itemView;
    }

    public void setPackageItemArrayList(ArrayList<String> packageGroupArray, ArrayList<ArrayList<PackageItem>> packageGroupChildArray){
        // Invalidate first so the view drops rows built from the old lists, then swap and ask it
        // to rebuild. The lists are kept by reference, not copied.
        notifyDataSetInvalidated();
        mPackageGroupArrayList = packageGroupArray;
        mPackageGroupChildArrayList = packageGroupChildArray;
        notifyDataSetChanged();
    }
}
