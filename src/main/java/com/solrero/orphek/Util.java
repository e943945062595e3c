/*
 * Thin wrappers over Activity navigation and a toast, so screens share one call for each.
 */
package com.solrero.orphek;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Screen moves and short messages shared by the screens.
 */
public class Util {

    public static void moveToActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void moveToActivityForResult(Activity activity, Intent intent, int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }

    public static void backToActivity(Activity activity) {
        activity.finish();
    }

    /**
     * Shows the command-sent string as a short toast; CloudsActivity shows it after a successful
     * send.
     */
    public static void showCommandSentMsg(Context context) {
        Toast.makeText(context, R.string.msg_command_sent, Toast.LENGTH_SHORT).show();
    }
}
