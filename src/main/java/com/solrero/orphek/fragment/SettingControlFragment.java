package com.solrero.orphek.fragment;

import android.support.v4.app.Fragment;

/**
 * Kept for SettingActivity's field; the settings screen hosts DeviceListFragment instead.
 */
public class SettingControlFragment extends Fragment {
}
