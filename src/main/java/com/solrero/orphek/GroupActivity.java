/*
 * Asks the gateway for devices and groups on create, then fills a plain list from DeviceManager's
 * cached groups when the answer or failure arrives.
 */
package com.solrero.orphek;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Group;

/**
 * Lists the gateway's groups as "name: device ids", after refreshing the device cache.
 */
public class GroupActivity extends BaseFragmentActivity {
    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);
        // Starts empty and stays so until the refresh callback runs.
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.list_group);
        listView.setAdapter(mAdapter);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A failed refresh still shows what the cache holds.
        DeviceManager.sharedInstance().refreshDevices(new DeviceManager.RefreshDevicesCallback() {
            @Override
            public void refreshDevicesSuccess() {
                showGroups();
            }

            @Override
            public void refreshDevicesFail() {
                showGroups();
            }
        });
    }

    private void showGroups() {
        // Cleared first so repeated calls don't duplicate rows, e.g. group "Tank" with members A1
        // and B2 shows "Tank: A1, B2".
        mAdapter.clear();
        for (Group group : DeviceManager.sharedInstance().getGroups()) {
            mAdapter.add(group.name + ": " + TextUtils.join(", ", group.devices));
        }
    }
}
