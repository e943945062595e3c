/*
 * Lists the names of the devices that DeviceManager holds, and can ask DeviceManager to refresh
 * them from the gateway. onActivityCreated must run first, because it builds the adapter that
 * showDevices and both refresh callbacks fill, and it shows the cached devices straight away.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Device;
import com.solrero.orphek.R;

/**
 * The device cache as a list of names; getUpdateDeviesCache refreshes it from the gateway.
 */
public class DeviceListFragment extends BaseFragment {
    private ArrayAdapter<String> mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ListView listView = getView().findViewById(R.id.list_device);
        listView.setAdapter(mAdapter);
        showDevices();
    }

    /**
     * The loading view stays up until the refresh answers. Either answer hides it and redraws the
     * list from the cache.
     */
    public void getUpdateDeviesCache() {
        showLoadingContent();
        // A failed refresh still shows what the cache holds.
        DeviceManager.sharedInstance().refreshDevices(new DeviceManager.RefreshDevicesCallback() {
            @Override
            public void refreshDevicesSuccess() {
                hideLoadingContent();
                showDevices();
            }

            @Override
            public void refreshDevicesFail() {
                hideLoadingContent();
                showDevices();
            }
        });
    }

    private void showDevices() {
        // Clearing first keeps names from appearing twice when the list is redrawn after a
        // refresh. An empty cache switches the screen to its empty view.
        mAdapter.clear();
        for (Device device : DeviceManager.sharedInstance().getDevices()) {
            mAdapter.add(device.name);
        }
        setContentEmpty(mAdapter.isEmpty());
    }
}
