/*
 * Walks the app as a user would and prints each screen instead of asserting: it saves the stub's
 * gateway as the only entry, opens Settings and picks that entry, then searches in a fresh
 * Settings screen and opens the program screen, printing what each shows. Every step that sends a
 * request is followed by settle(), which gives the socket answers a fixed time and runs the
 * main-thread callbacks they post.
 */
package com.solrero.orphek;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xpod.longtooth.TestLink;

/**
 * The start: runs the app under Robolectric (its host here) against the stand-in from stubs/, picks
 * the stand-in's gateway in Settings, then prints what each launcher screen shows. Not part of the
 * test run: `mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestLink.pointAtStub();
        // The saved list holds only the gateway id, so picking row 0 below selects it.
        RuntimeEnvironment.getApplication().getSharedPreferences("setting", Context.MODE_PRIVATE).edit()
                .putString("gateway_id", TestLink.GATEWAY_ID).commit();
        SettingActivity gateways = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TestLink.awaitIdle();
        gateways.findViewById(R.id.txt_setting_gateway).performClick();
        ((ListView) gateways.findViewById(R.id.list_gateway)).performItemClick(null, 0, 0);
        settle();

        // A second SettingActivity, because picking a gateway finishes the first one, as
        // SettingActivityTest checks.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.txt_setting_search).performClick();
        settle();
        print(settings);

        ProgramActivity program = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        settle();
        print(program);
    }

    /** Gives the stand-in's answers time to arrive and runs their callbacks. */
    private static void settle() throws Exception {
        final long until = System.currentTimeMillis() + 1500;
        // The condition becomes true only once the 1.5 s are up, so await keeps idling the main
        // looper every 20 ms until then and its 20 s limit is never reached.
        TestLink.await(() -> System.currentTimeMillis() > until);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with its whole subtree, so only what is on
        // screen gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The instanceof test also matches TextView subclasses such as Button and EditText, so
        // their text is printed too.
        if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ProgressBar) {
            System.out.println(indent + "[" + ((ProgressBar) view).getProgress() + "]");
        }
        // Each level of children is indented two spaces more than its parent.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
