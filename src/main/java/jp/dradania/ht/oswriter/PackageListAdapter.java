/*
 * Feeds a flat list view with PackageItem rows, showing each item's description as its only line.
 * setPackageItemArrayList swaps in the list and notifies the view; before that the count is zero.
 * Taps on a row are routed to MainActivity.onItemClick, so the inflater's context must be a
 * MainActivity.
 */
package jp.dradania.ht.oswriter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PackageListAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private ArrayList<PackageItem> mPackageItemArrayList;

    public PackageListAdapter(Context context){
        mLayoutInflater=LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (mPackageItemArrayList!=null)?mPackageItemArrayList.size():0;
    }

    @Override
    public Object getItem(int position) {
        return (mPackageItemArrayList!=null)?mPackageItemArrayList.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int finalPosition, View convertView, ViewGroup parent) {
        // convertView is not reused; each call inflates a new row.
        final View itemView=mLayoutInflater.inflate(R.layout.package_list_item, null);

        PackageItem packageItem_list_item=mPackageItemArrayList.get(finalPosition);

        TextView textView_list_item_title=itemView.findViewById(R.id.textView_list_item_title);
        textView_list_item_title.setText(packageItem_list_item.mDescription);

        View textView_list_item_message=itemView.findViewById(R.id.textView_list_item_message);
        textView_list_item_message.setVisibility(View.GONE);

        // The same handler goes on the row and on both text views, so a tap anywhere on the row
        // passes its position and id 0 to onItemClick.
        itemView.findViewById(R.id.package_list_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onItemClick((AdapterView)itemView.getParent(), itemView, finalPosition, 0);
            }
        });

        itemView.findViewById(R.id.textView_list_item_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onItemClick((AdapterView)itemView.getParent(), itemView, finalPosition, 0);
            }
        });

        itemView.findViewById(R.id.textView_list_item_message).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)mLayoutInflater.getContext()).onItemClick((AdapterView)itemView.getParent(), itemView, finalPosition, 0);
            }
        });

        return itemView;
    }

    public void setPackageItemArrayList(ArrayList<PackageItem> packageItemArray){
        // Invalidate before swapping so rows built from the old list are dropped; the new list is
        // held by reference.
        notifyDataSetInvalidated();
        mPackageItemArrayList = packageItemArray;
        notifyDataSetChanged();
    }
}
