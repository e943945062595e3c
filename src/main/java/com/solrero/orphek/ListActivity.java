/*
 * The caller passes names through the intent and reads back "type" and "selectedMode" with
 * RESULT_OK. "type" is action_select_program or action_delete_program, and "selectedMode" is the
 * chosen name. The back button finishes without setting a result, so the caller gets
 * RESULT_CANCELED.
 */
package com.solrero.orphek;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists "allList" under "title". A tap returns the name to select; names not in "preSetlist" also
 * have a remove button that returns the name to delete.
 */
public class ListActivity extends BaseFragmentActivity {
    /**
     * Values of the "type" result extra, for the caller to compare against.
     */
    public static final String action_select_program = "action_select_program";
    public static final String action_delete_program = "action_delete_program";

    private ArrayList<String> mPreSetList;
    private ArrayList<String> mAllList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Both extras are required: getView calls contains on mPreSetList, and the adapter reads
        // mAllList.
        mPreSetList = getIntent().getStringArrayListExtra("preSetlist");
        mAllList = getIntent().getStringArrayListExtra("allList");

        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(getIntent().getStringExtra("title"));

        ListView listView = findViewById(R.id.list_program);
        // Each row uses row_gateway, with its txt_string view showing the name.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.row_gateway, R.id.txt_string, mAllList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Views are reused, so visibility and listener are reset on every bind, not only
                // for new rows.
                View view = super.getView(position, convertView, parent);
                final String name = getItem(position);
                ImageButton btnRemove = view.findViewById(R.id.btn_remove);
                // Only programs of the gateway can be removed, not the bundled ones.
                btnRemove.setVisibility(mPreSetList.contains(name) ? View.GONE : View.VISIBLE);
                btnRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishWithResult(action_delete_program, name);
                    }
                });
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes mAllList directly because the adapter wraps that same list.
                finishWithResult(action_select_program, mAllList.get(i));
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

    private void finishWithResult(String type, String name) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        // Both actions put the name under "selectedMode".
        intent.putExtra("selectedMode", name);
        setResult(RESULT_OK, intent);
        finish();
    }
}
