/*
 * Builds its row from DeviceManager's cached lists on every onResume and reports taps to the host
 * activity, which must implement DeviceAndGroupHListFragmentCallback. Selection is kept by name:
 * setSelectedDevice stores it and marks matching views, and onResume reapplies it after
 * rebuilding. The ViewHolder's type and id tell the host how to address a command.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Device;
import com.hotechie.lt_adapter.data.Group;
import com.solrero.orphek.R;

/**
 * A horizontal row of targets: "All", then the groups, then the devices of the device cache. A tap
 * calls back the activity with the item's ViewHolder.
 */
public class DeviceAndGroupHListFragment extends Fragment {
    /**
     * CloudsActivity compares against TYPE_GROUP to choose between a device command and a group
     * command.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_DEVICE = 2;

    public interface DeviceAndGroupHListFragmentCallback {
        void onDevicesSelected(ViewHolder viewHolder);
    }

    /** One item of the row; id is "" for "All". */
    public static class ViewHolder {
        public String id;
        public int type;
        public String name;
        /**
         * Set only for TYPE_DEVICE items; null for "All" and for groups.
         */
        public Device device;
    }

    private LinearLayout mLayoutHList = null;
    // Kept so a rebuild marks the same item again.
    private String mSelectedName = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hlist, container, false);
        mLayoutHList = view.findViewById(R.id.layout_hlist);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt each time, so a refreshed device cache shows.
        mLayoutHList.removeAllViews();
        // "All" is always the first item, with id "" and no device.
        ViewHolder all = new ViewHolder();
        all.id = "";
        all.type = TYPE_ALL;
        all.name = "All";
        addItem(all);
        for (Group group : DeviceManager.sharedInstance().getGroups()) {
            ViewHolder holder = new ViewHolder();
            holder.id = group.id;
            holder.type = TYPE_GROUP;
            holder.name = group.name;
            addItem(holder);
        }
        for (Device device : DeviceManager.sharedInstance().getDevices()) {
            ViewHolder holder = new ViewHolder();
            holder.id = device.id;
            holder.type = TYPE_DEVICE;
            holder.name = device.name;
            holder.device = device;
            addItem(holder);
        }
        // Matching is by name, so a group and a device with the same name are both marked.
        setSelectedDevice(mSelectedName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that setSelectedDevice with no view only stores the name for the next
        // onResume.
        mLayoutHList = null;
    }

    private void addItem(final ViewHolder holder) {
        // Inflated against the row for layout params but not attached until addView.
        TextView item = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.item_hlist, mLayoutHList, false);
        item.setText(holder.name);
        item.setTag(holder);
        // The host is cast at tap time, so an activity without the callback interface throws
        // ClassCastException on the first tap.
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DeviceAndGroupHListFragmentCallback) getActivity()).onDevicesSelected(holder);
            }
        });
        mLayoutHList.addView(item);
    }

    /** Marks the item of that name as selected and the others as not. */
    public void setSelectedDevice(String name) {
        mSelectedName = name;
        if (mLayoutHList == null) {
            return;
        }
        for (int i = 0; i < mLayoutHList.getChildCount(); i++) {
            View item = mLayoutHList.getChildAt(i);
            item.setSelected(TextUtils.equals(((ViewHolder) item.getTag()).name, name));
        }
    }
}
