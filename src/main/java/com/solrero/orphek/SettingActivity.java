/*
 * Settings screen that lets the user refresh the device list, send the time of day to devices,
 * open group management, and pick or add gateway ids. Gateway ids persist as one comma-separated
 * string under "gateway_id" in the private "setting" preferences. That string is read each time
 * the gateway panel opens, appended to by the add dialog and rewritten by the adapter when a row
 * is removed. Choosing or adding a gateway calls DeviceManager.connectWithId. The time write goes
 * through setMibVar with this activity as its callback, so success comes back to setMibVarSuccess.
 */
package com.solrero.orphek;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.core.LongtoothManager;
import com.hotechie.lt_adapter.data.Command;
import com.solrero.orphek.fragment.DeviceListFragment;
import com.solrero.orphek.fragment.InputBoxDialogFragment;
import com.solrero.orphek.fragment.InputDialogFragment;
import com.solrero.orphek.fragment.MessageDialogFragment;
import com.solrero.orphek.fragment.SettingControlFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingActivity extends BaseFragmentActivity implements InputBoxDialogFragment.InputBoxDialogListener, DeviceManager.SetMibVarCallback {
    private static final String TAG = "SettingActivity";
    private ImageButton btn_back;
    private TextView txt_setting_search;
    private TextView txt_setting_change_password;
    private TextView txt_setting_set_time;
    private TextView txt_setting_group;
    private TextView txt_setting_gateway;

    private SettingControlFragment mSettingControlFragment = null;
    DeviceListFragment mFragment = null;

    private RelativeLayout mLayoutGateway = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // The device list fragment is declared in the layout, so it exists once setContentView has
        // run; the search label asks it to refresh its device cache.
        mFragment = (DeviceListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_setting_control);

        txt_setting_set_time = findViewById(R.id.txt_setting_set_time);
        txt_setting_group = findViewById(R.id.txt_setting_group);
        txt_setting_set_time = findViewById(R.id.txt_setting_set_time);
        txt_setting_gateway = findViewById(R.id.txt_setting_gateway);
        txt_setting_search = findViewById(R.id.txt_setting_search);
        btn_back = findViewById(R.id.btn_back);

        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        txt_setting_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.getUpdateDeviesCache();
            }
        });

        txt_setting_set_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString("title", getString(R.string.setting_settime_title));
                bundle.putString("description", getString(R.string.setting_settime_description));
                bundle.putString("btn_positive", getString(R.string.msg_ok));
                bundle.putString("btn_negative", getString(R.string.msg_cancel));
                bundle.putInt("message_type", 2);
                InputDialogFragment fragment = InputDialogFragment.getInstance(bundle, new InputDialogFragment.InputDialogFragmentCallback() {

                    @Override
                    public void onClickPositiveButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {
                        try {
                            // input is HHMM, converted to seconds of the day
                            String txt = editText.getText().toString();
                            int time = Integer.parseInt(txt);
                            // Example: "0730" parses to 730, giving 7*3600 + 30*60 = 27000
                            // seconds. Non-numeric input makes parseInt throw, and the catch means
                            // nothing is sent.
                            int val = (time/100)*60*60 + (time%100)*60;
                            // This activity is passed as the callback, so a successful write shows
                            // the message dialog from setMibVarSuccess.
                            DeviceManager.sharedInstance().setMibVar("","RgbwCurrentTime","CurrentTime", String.valueOf(val), SettingActivity.this);
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onClickNegativeButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {

                    }
                });
                fragment.show(getSupportFragmentManager(), "inputdialog");
            }
        });

        txt_setting_gateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mLayoutGateway is assigned further down in onCreate, which is enough because
                // this handler only runs on a click, after onCreate has finished.
                mLayoutGateway.setVisibility(View.VISIBLE);
                SharedPreferences storage = getSharedPreferences("setting", Context.MODE_PRIVATE);
                String ids = storage.getString("gateway_id", "");
                // The list is rebuilt from preferences on every opening, so ids added or removed
                // since the last opening show up.
                final List<String> data = new ArrayList<>(Arrays.asList(ids.split(",")));
                // Splitting an empty preference yields one empty element, which would otherwise
                // show as a single blank row; "a,b" yields [a, b].
                if (data.get(0).length() == 0) {
                    data.clear();
                }
                final GatewayListViewAdapter adapter = new GatewayListViewAdapter(SettingActivity.this, data);
                ListView listView = mLayoutGateway.findViewById(R.id.list_gateway);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Selecting a row connects to that gateway, clears the current user,
                        // returns through Util.backToActivity and hides the panel.
                        String ltid = adapter.getItem(i);
                        DeviceManager.sharedInstance().connectWithId(ltid, null);
                        DeviceManager.sharedInstance().setUser(null);
                        Util.backToActivity(SettingActivity.this);
                        mLayoutGateway.setVisibility(View.GONE);
                    }
                });

                View btn_add = mLayoutGateway.findViewById(R.id.btn_gateway_add);
                // The add listener is reattached on each opening of the panel, replacing the
                // previous one.
                btn_add.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putString("title", getString(R.string.setting_gateway_id));
                        bundle.putString("btn_positive", getString(R.string.msg_ok));
                        bundle.putString("btn_negative", getString(R.string.msg_cancel));
                        InputDialogFragment fragment = InputDialogFragment.getInstance(bundle, new InputDialogFragment.InputDialogFragmentCallback() {
                            @Override
                            public void onClickPositiveButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {
                                String txt = editText.getText().toString();
                                if (txt != null && txt.length() > 0) {
                                    // The typed id is connected to right away, before it is saved.
                                    DeviceManager.sharedInstance().connectWithId(txt, null);
                                    SharedPreferences storage = getSharedPreferences("setting", Context.MODE_PRIVATE);
                                    String ids = storage.getString("gateway_id", "");
                                    // Appends only when the id is not already stored, so
                                    // duplicates are skipped. A comma goes in only when ids are
                                    // already present, e.g. "a" plus "b" becomes "a,b". The
                                    // preference is committed even when unchanged.
                                    if (!Arrays.asList(ids.split(",")).contains(txt)) {
                                        if (ids.length() > 0) {
                                            ids = ids + ",";
                                        }
                                        ids = ids + txt;
                                    }
                                    SharedPreferences.Editor editor = storage.edit();
                                    editor.putString("gateway_id", ids);
                                    // commit writes synchronously, so the next opening of the
                                    // panel reads the new value.
                                    editor.commit();
                                    mLayoutGateway.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onClickNegativeButton(InputDialogFragment fragment, DialogInterface dialog, EditText editText, int id) {

                            }
                        });
                        fragment.show(getSupportFragmentManager(), "inputdialog");
                    }
                });
            }
        });

        txt_setting_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, GroupActivity.class);
                Util.moveToActivity(SettingActivity.this, intent);
            }
        });

        // The panel starts hidden, and a tap on its background hides it again.
        mLayoutGateway = findViewById(R.id.layout_gateway);
        mLayoutGateway.setVisibility(View.GONE);
        mLayoutGateway.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLayoutGateway.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Backs the gateway list with its own copy of the ids, so removing rows leaves the caller's
     * list untouched; removals persist through saveData.
     */
    public class GatewayListViewAdapter extends BaseAdapter {

        private Context mContext = null;
        private List<String> mStrings = new ArrayList<>();

        public GatewayListViewAdapter(Context context, List<String> strings) {
            super();
            mContext = context;
            mStrings = new ArrayList<>(strings);
        }

        /**
         * Replaces the rows with a copy of the given list and redraws.
         */
        public void setData(List<String> strings) {
            mStrings = new ArrayList<>(strings);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mStrings.size();
        }

        @Override
        public String getItem(int i) {
            return mStrings.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so rows are told apart by position only.
            return 0;
        }

        /**
         * Joins the remaining ids with commas, e.g. [a, b] gives "a,b", overwrites the stored
         * preference, then redraws the list on the UI thread.
         */
        public void saveData() {
            String ids = "";
            for (int i=0; i<mStrings.size(); i++) {
                ids += mStrings.get(i);
                if (i < mStrings.size()-1) {
                    ids += ",";
                }
            }
            SharedPreferences storage = getSharedPreferences("setting", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = storage.edit();
            editor.putString("gateway_id", ids);
            editor.commit();
            SettingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GatewayListViewAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // Rows are recycled: a view is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_gateway, viewGroup, false);
            }

            final String ltid = getItem(position);

            TextView txt = convertView.findViewById(R.id.txt_string);
            txt.setText(ltid);

            // highlight the currently connected gateway
            convertView.setBackgroundColor(Color.TRANSPARENT);
            // The transparent reset just above matters because a recycled row may still be blue
            // from an earlier id; the match is against LongtoothManager's otherId.
            if (ltid.equals(LongtoothManager.sharedInstance().otherId)) {
                convertView.setBackgroundColor(Color.BLUE);
            }

            ImageButton btn_remove = convertView.findViewById(R.id.btn_remove);
            // The listener is rebound on every call so it captures this row's id, not one from an
            // earlier use of the view; removal goes by value and takes the first equal string.
            btn_remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mStrings.remove(ltid);
                    saveData();
                }
            });

            return convertView;
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String inputTxt) {

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }

    /**
     * Reached after the time write succeeds; shows a message dialog with no callback.
     */
    @Override
    public void setMibVarSuccess(Command command) {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(R.string.msg_success));
        bundle.putString("btn_positive", getString(R.string.msg_ok));

        MessageDialogFragment fragment = MessageDialogFragment.getInstance(bundle, null);
        fragment.show(getSupportFragmentManager(), "messageDialog");
    }

    @Override
    public void setMibVarFail() {

    }
}
