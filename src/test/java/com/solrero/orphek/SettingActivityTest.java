/*
 * Drives the Settings screen under Robolectric against the GatewayStub that TestLink starts once
 * for the run, so the stub's devices d1 to d3, its group g1 and any values written to it carry
 * over from test to test. Before each test the preferences are pointed at the stub,
 * SettingActivity is built, the link is awaited and the stub's gateway is selected on
 * LongtoothManager. Tests click views, idle the main looper so posted work and dialogs run, and
 * poll with TestLink.await where an answer must come back over the socket.
 */
package com.solrero.orphek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.core.LongtoothManager;
import com.hotechie.lt_adapter.data.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import xpod.longtooth.TestLink;

/** The settings screen and the base fragment's views, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private final LongtoothManager lt = LongtoothManager.sharedInstance();
    private SettingActivity a;
    private SharedPreferences prefs;

    @Before
    public void open() throws Exception {
        // Runs before the activity is built so the lt_host and lt_port preferences already name
        // the stub when the activity starts.
        TestLink.pointAtStub();
        a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Blocks until Relay.link.state reaches 60, the value LinkTest asserts once the link has
        // started.
        TestLink.awaitIdle();
        // Set only after the link has settled; the gateway list tests overwrite it by picking or
        // adding a gateway.
        lt.otherId = TestLink.GATEWAY_ID;
        // The same "setting" file where TestLink writes host and port and where the gateway tests
        // keep their comma-separated gateway_id list.
        prefs = a.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    @After
    public void reconnect() {
        // Undoes the null, "a" or "b" that some tests leave in otherId, since open() sets it only
        // before a test.
        lt.otherId = TestLink.GATEWAY_ID;
    }

    private View view(int id) {
        return a.findViewById(id);
    }

    private ListAdapter list(int id) {
        return ((ListView) view(id)).getAdapter();
    }

    /** Clicks the view, types into the input dialog it opens and presses OK. */
    private AlertDialog input(int id, String text) {
        view(id).performClick();
        // Lets the click's posted work run so the input dialog exists before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        // The custom view's first child is taken as the text field the dialog holds.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so a caller can tell whether a later dialog has replaced it, as the set-time
        // test does.
        return dialog;
    }

    private String time(Device device) {
        // GatewayStub stores setMibVars values by mib and then variable name and returns them with
        // getDevices, so this reads the last time value written to that device.
        return device.getMibVar("RgbwCurrentTime", "CurrentTime", null);
    }

    /** Opens the gateway overlay and returns its list. */
    private ListView gateways() {
        // The list is looked up only after the click that shows the layout_gateway overlay.
        view(R.id.txt_setting_gateway).performClick();
        return (ListView) view(R.id.list_gateway);
    }

    @Test
    public void searchShowsProgressThenTheGatewaysDevices() throws Exception {
        View progress = view(R.id.progress_bar_container);
        view(R.id.txt_setting_search).performClick();
        // Checked right after the click, before the looper runs, so the spinner must appear before
        // any answer arrives.
        assertEquals(View.VISIBLE, progress.getVisibility());
        // await keeps idling the main looper until the getDevices answer has been handled and the
        // spinner hidden.
        TestLink.await(() -> progress.getVisibility() == View.GONE);
        ListAdapter devices = list(R.id.list_device);
        // Three because TestLink built the stub with devices d1, d2 and d3, which come back in
        // that order.
        assertEquals(3, devices.getCount());
        assertEquals("d1", devices.getItem(0));
        assertEquals("d3", devices.getItem(2));
        assertEquals(View.GONE, view(R.id.txt_empty).getVisibility());
    }

    @Test
    public void baseFragmentShowsContentProgressAndEmptyText() throws Exception {
        // Empties the device cache and clears the selected gateway so the search has nothing to
        // show, whatever earlier tests loaded.
        DeviceManager.sharedInstance().getDevices().clear();
        lt.otherId = null;
        assertTrue(view(R.id.list_device).isShown());
        View progress = view(R.id.progress_bar_container);
        view(R.id.txt_setting_search).performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestLink.await(() -> progress.getVisibility() == View.GONE);
        TextView empty = (TextView) view(R.id.txt_empty);
        // With no rows the empty text is shown instead, the opposite of what the search test sees.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(a.getString(R.string.empty_content), empty.getText().toString());
        assertEquals(0, list(R.id.list_device).getCount());
    }

    @Test
    public void setTimeSendsSecondsOfTheDayToEveryDeviceAndNothingForText() throws Exception {
        // Loads the devices so index 0 exists before its current time value is read.
        TestLink.refreshDevices();
        String before = time(DeviceManager.sharedInstance().getDevices().get(0));
        // "abc" is not a time, so the test expects no result dialog to follow: the input dialog
        // stays the latest one and the device value stays as it was.
        AlertDialog dialog = input(R.id.txt_setting_set_time, "abc");
        TestLink.refreshDevices();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(before, time(DeviceManager.sharedInstance().getDevices().get(0)));

        // "0730" is 07:30, that is 7 × 3600 + 30 × 60 = 27000 seconds after midnight, the value
        // checked on every device below.
        AlertDialog sent = input(R.id.txt_setting_set_time, "0730");
        // A success dialog replacing the input dialog as the latest one marks the answer as
        // handled.
        TestLink.await(() -> ShadowDialog.getLatestDialog() != sent);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.msg_success), message.getText().toString());
        // Reloads the cache so the loop sees what the stub now holds for each of its three
        // devices.
        TestLink.refreshDevices();
        assertEquals(3, DeviceManager.sharedInstance().getDevices().size());
        for (Device device : DeviceManager.sharedInstance().getDevices()) {
            assertEquals("27000", time(device));
        }
    }

    @Test
    public void gatewayListHighlightsTheConnectedOneAndPickingConnectsAndLeaves() {
        // Two saved gateways with the selected one second, so the highlight cannot be mistaken for
        // list order.
        prefs.edit().putString("gateway_id", "a," + TestLink.GATEWAY_ID).commit();
        ListView list = gateways();
        assertEquals(View.VISIBLE, view(R.id.layout_gateway).getVisibility());
        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        // Only the row whose id equals otherId, here position 1, is blue; the other rows are
        // transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) adapter.getView(0, null, list).getBackground()).getColor());
        assertEquals(Color.BLUE, ((ColorDrawable) adapter.getView(1, null, list).getBackground()).getColor());

        // Picking row 0 selects gateway "a" and closes the screen.
        list.performItemClick(null, 0, 0);
        assertEquals("a", lt.otherId);
        assertTrue(a.isFinishing());
    }

    @Test
    public void addedGatewayIsConnectedAndSavedOnceAndBlankChangesNothing() {
        // Starts from one saved gateway so the appended value and its comma can be checked.
        prefs.edit().putString("gateway_id", "a").commit();
        gateways();
        // A blank entry must change neither the saved list, nor otherId, nor the overlay's
        // visibility.
        input(R.id.btn_gateway_add, "");
        assertEquals("a", prefs.getString("gateway_id", null));
        assertEquals(TestLink.GATEWAY_ID, lt.otherId);
        assertEquals(View.VISIBLE, view(R.id.layout_gateway).getVisibility());

        input(R.id.btn_gateway_add, "b");
        // Adding "b" again must not store it twice, giving "a,b" rather than "a,b,b"; performClick
        // still fires although the overlay is hidden by now.
        input(R.id.btn_gateway_add, "b");
        assertEquals("a,b", prefs.getString("gateway_id", null));
        assertEquals("b", lt.otherId);
        assertEquals(View.GONE, view(R.id.layout_gateway).getVisibility());
    }

    @Test
    public void removedGatewayLeavesTheListAndTheSavedString() {
        // Removing the middle entry checks that both the list and the saved string close the gap:
        // "a,b,c" becomes "a,c".
        prefs.edit().putString("gateway_id", "a,b,c").commit();
        ListView list = gateways();
        // Builds the row for position 1, "b", and presses its remove button; the idle then runs
        // what the click posted.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("c", list.getAdapter().getItem(1));
        assertEquals("a,c", prefs.getString("gateway_id", null));
    }

    @Test
    public void groupsOpenTheGroupScreenListingTheGatewaysGroups() throws Exception {
        view(R.id.txt_setting_group).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds
        // GroupActivity from that intent itself.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupActivity.class.getName(), intent.getComponent().getClassName());
        GroupActivity groups = Robolectric.buildActivity(GroupActivity.class, intent).setup().get();
        ListAdapter adapter = ((ListView) groups.findViewById(R.id.list_group)).getAdapter();
        // The groups arrive over the link after setup, so the test polls until the list has a row.
        TestLink.await(() -> adapter.getCount() > 0);
        assertEquals(1, adapter.getCount());
        // g1 with members d1 and d2, as TestLink built the stub, shown as group id, colon, then
        // the member ids.
        assertEquals("g1: d1, d2", adapter.getItem(0));
    }

    @Test
    public void backFinishes() {
        view(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }
}
