/*
 * Every screen extends this, so LongtoothManager.start runs in each screen's onCreate, including
 * each recreation.
 */
package com.solrero.orphek;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.hotechie.lt_adapter.core.LongtoothManager;

/**
 * Base of the screens. It starts the LongTooth network when the first screen is created.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LongtoothManager.sharedInstance().start(this);
    }
}
