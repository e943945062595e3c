/*
 * On Send, writes the switch state as "1" or "0" to the Enable variable of the RgbwClouds mib on
 * the target. Devices and "All" go through DeviceManager.setMibVar with the id as device. A group
 * gets a one-command list with group set, sent through setBatchMibVarByGroup. Either path shows
 * the command-sent toast on success and stays silent on failure.
 */
package com.solrero.orphek;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Command;
import com.solrero.orphek.fragment.DeviceAndGroupHListFragment;

import java.util.ArrayList;

/**
 * Switches clouds on or off for the target it was given ("type", "deviceGroupId"), addressed as
 * ProgramActivity addresses programs.
 */
public class CloudsActivity extends BaseFragmentActivity {
    private int mType;
    private String mDeviceGroupId;
    private CompoundButton mSwitchClouds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clouds);
        // The type falls back to TYPE_ALL. With no "deviceGroupId" extra the id is null, and the
        // request then carries no device key.
        mType = getIntent().getIntExtra("type", DeviceAndGroupHListFragment.TYPE_ALL);
        mDeviceGroupId = getIntent().getStringExtra("deviceGroupId");

        mSwitchClouds = findViewById(R.id.switch_clouds);
        Button btnSend = findViewById(R.id.btn_clouds_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch is read only at tap time; toggling it alone sends nothing.
                sendClouds(mSwitchClouds.isChecked() ? "1" : "0");
            }
        });

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void sendClouds(String val) {
        final DeviceManager.SetMibVarCallback callback = new DeviceManager.SetMibVarCallback() {
            @Override
            public void setMibVarSuccess(Command command) {
                Util.showCommandSentMsg(CloudsActivity.this);
            }

            @Override
            public void setMibVarFail() {
            }
        };
        // A device id, or "" for "All", addresses devices; a group goes by group.
        if (mType != DeviceAndGroupHListFragment.TYPE_GROUP) {
            // TYPE_DEVICE and TYPE_ALL share this path; only the id held in mDeviceGroupId
            // differs.
            DeviceManager.sharedInstance().setMibVar(mDeviceGroupId, "RgbwClouds", "Enable", val, callback);
        } else {
            // Only group, mib, var and val are set, so the request names the group and no device.
            ArrayList<Command> commandList = new ArrayList<>();
            Command command = new Command();
            command.group = mDeviceGroupId;
            command.mib = "RgbwClouds";
            command.var = "Enable";
            command.val = val;
            commandList.add(command);
            DeviceManager.sharedInstance().setBatchMibVarByGroup(commandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                @Override
                public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                    Util.showCommandSentMsg(CloudsActivity.this);
                }

                @Override
                public void setBatchMibVarByGroupFail() {
                }
            });
        }
    }
}
