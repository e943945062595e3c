/*
 * Drives ProgramActivity under Robolectric against the gateway that TestLink selects. The tests
 * save programs first, open the screen, move chart bars, switch channels and targets, choose or
 * remove programs through ListActivity, and send. Helpers hide the waiting: open saves and waits
 * for the list, choose plays ListActivity and returns its result, send waits for the toast, and
 * after refreshDevices, sent() reads back the eight curve values a device holds. Comparing hex
 * strings matches a whole program at once. The gateway's devices are d1 and d2 in g1, and d3
 * outside it.
 */
package com.solrero.orphek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Device;
import com.hotechie.lt_adapter.data.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import xpod.longtooth.TestLink;

/** The program screen against the stand-in, with its gateway picked. */
@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
    /**
     * Listed in the same order as curves(), so sent() and hex() line up entry by entry.
     */
    private static final String[] VARS = {"RedCurve0", "RedCurve1", "GreenCurve0", "GreenCurve1",
            "BlueCurve0", "BlueCurve1", "WhiteCurve0", "WhiteCurve1"};
    private final DeviceManager mManager = DeviceManager.sharedInstance();
    /**
     * Set by open, so every test must call open before touching the screen.
     */
    private ProgramActivity a;

    @Before
    public void pickGateway() throws Exception {
        TestLink.pickGateway();
    }

    /** Saves these programs on the gateway, then opens the screen and waits till they are listed. */
    private void open(Program... saved) throws Exception {
        for (Program p : saved) {
            // A one-element array lets the anonymous callback set the flag. A failed save never
            // sets it.
            final boolean[] done = {false};
            mManager.setProgram(p, new DeviceManager.SetProgramCallback() {
                @Override
                public void setProgramSuccess(Program program) {
                    done[0] = true;
                }

                @Override
                public void setProgramFail() {
                }
            });
            TestLink.await(() -> done[0]);
        }
        // setup() takes the activity through create, start and resume. The loop below then waits
        // until each saved program shows up in its list.
        a = Robolectric.buildActivity(ProgramActivity.class).setup().get();
        for (Program p : saved) {
            TestLink.await(() -> ProgramUnil.getProgramByProgramName(p.programName, a.mProgramList) != null);
        }
    }

    /** A program of random values under a new name. */
    private static Program program() {
        Program p = new Program();
        // nanoTime keeps names distinct, so a lookup by name finds only this program.
        p.programName = "Test " + System.nanoTime();
        Random random = new Random();
        for (Program.Curve c : curves(p)) {
            for (int i = 0; i < 12; i++) {
                // Values run from 0 to 100, the SeekBar range, so any value can round-trip through
                // the chart.
                c.values[i] = random.nextInt(101);
            }
        }
        return p;
    }

    private static Program.Curve[] curves(Program p) {
        return new Program.Curve[] {p.redCurve0, p.redCurve1, p.greenCurve0, p.greenCurve1,
                p.blueCurve0, p.blueCurve1, p.whiteCurve0, p.whiteCurve1};
    }

    private static String hex(Program p) {
        StringBuilder s = new StringBuilder();
        for (Program.Curve c : curves(p)) {
            // The trailing space after each curve matches the separator that sent() writes.
            s.append(c.toHexString()).append(' ');
        }
        return s.toString();
    }

    /** The eight RgbwCurves values the gateway holds for the device, as hex() writes a program. */
    private String sent(String id) {
        StringBuilder s = new StringBuilder();
        for (String var : VARS) {
            // The "-" default marks a value the device lacks, and it never equals a 24-character
            // curve hex.
            s.append(device(id).getMibVar("RgbwCurves", var, "-")).append(' ');
        }
        return s.toString();
    }

    private Device device(String id) {
        for (Device d : mManager.getDevices()) {
            if (d.id.equals(id)) {
                return d;
            }
        }
        // An unknown id fails the test and names the id.
        throw new AssertionError(id);
    }

    /** The program of that name on the gateway, or null. */
    private Program saved(String name) throws Exception {
        final List<Program> programs = new ArrayList<>();
        final boolean[] done = {false};
        mManager.getPrograms(new DeviceManager.GetProgramsCallback() {
            @Override
            public void getProgramsSuccess(List<Program> list) {
                programs.addAll(list);
                done[0] = true;
            }

            @Override
            public void getProgramsFail() {
            }
        });
        // Blocks until the list arrives; a failed fetch never sets done.
        TestLink.await(() -> done[0]);
        return ProgramUnil.getProgramByProgramName(name, programs);
    }

    private SeekBar bar(int hour) {
        ViewGroup chart = a.findViewById(R.id.layout_chart);
        // Each chart row holds the hour label as child 0 and the SeekBar as child 1, in the order
        // ProgramControlFragment adds them.
        return (SeekBar) ((ViewGroup) chart.getChildAt(hour)).getChildAt(1);
    }

    private int[] bars() {
        // Reads all 24 bars in hour order, matching the arrays that slowAcclimation builds.
        int[] values = new int[24];
        for (int hour = 0; hour < 24; hour++) {
            values[hour] = bar(hour).getProgress();
        }
        return values;
    }

    /** One channel of Slow Acclimation in its raw file: edge at 11:00 and 17:00, top from 12:00 to 16:00. */
    private static int[] slowAcclimation(int edge, int top) {
        // For example, slowAcclimation(5, 10) gives 5 at hours 11 and 17, 10 at hours 12 to 16,
        // and 0 at every other hour.
        int[] values = new int[24];
        values[11] = values[17] = edge;
        for (int hour = 12; hour < 17; hour++) {
            values[hour] = top;
        }
        return values;
    }

    private boolean[] channels() {
        // The selected states of the four channel labels, ch1 to ch4, in order.
        return new boolean[] {a.findViewById(R.id.txt_ch1).isSelected(), a.findViewById(R.id.txt_ch2).isSelected(),
                a.findViewById(R.id.txt_ch3).isSelected(), a.findViewById(R.id.txt_ch4).isSelected()};
    }

    /** The item of the horizontal target list with that name. */
    private View item(String name) {
        ViewGroup list = a.findViewById(R.id.layout_hlist);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches the visible text of each child, so names in the target list must be unique.
            if (((TextView) list.getChildAt(i)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(name);
    }

    /** Opens the list screen, taps the name (or its remove button) and hands the result back. */
    private Intent choose(String name, boolean remove) throws Exception {
        a.findViewById(R.id.txt_pre_set_program).performClick();
        // The click starts the list screen for a result, which the wait catches before the intent
        // is taken.
        TestLink.await(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Built from the very intent the activity sent, so the list's rows follow allList and the
        // index found below matches the row.
        ListActivity list = Robolectric.buildActivity(ListActivity.class, request).setup().get();
        ListView view = list.findViewById(R.id.list_program);
        int i = request.getStringArrayListExtra("allList").indexOf(name);
        if (remove) {
            // The remove button sits in row i's view, which is built here from the adapter.
            view.getAdapter().getView(i, null, view).findViewById(R.id.btn_remove).performClick();
        } else {
            view.performItemClick(null, i, 0);
        }
        // Delivers ListActivity's result code and intent back to the program screen by hand, as
        // the framework would when ListActivity finishes.
        shadowOf(a).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return request;
    }

    private void send() throws Exception {
        // Counting toasts before the click lets the wait spot the new toast rather than an old
        // one.
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_quick_set_send).performClick();
        TestLink.await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Command sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithSlowAcclimationOnChannel1AndListsTheGatewaysPrograms() throws Exception {
        Program p = program();
        open(p);
        // The screen opens on Slow Acclimation, where channel 1 has edge 5 and top 10.
        assertArrayEquals(slowAcclimation(5, 10), bars());
        assertArrayEquals(new boolean[] {true, false, false, false}, channels());
        assertTrue(a.mProgramNameList.contains(p.programName));
        assertTrue(p.compareProgram(ProgramUnil.getProgramByProgramName(p.programName, a.mProgramList)));
    }

    @Test
    public void aChannelLabelSelectsOnlyItselfAndShowsItsValues() throws Exception {
        open();
        a.findViewById(R.id.txt_ch3).performClick();
        assertArrayEquals(new boolean[] {false, false, true, false}, channels());
        // Channel 3 of the same program has edge 16 and top 30.
        assertArrayEquals(slowAcclimation(16, 30), bars());
    }

    @Test
    public void chartEditsComeBackOnSend() throws Exception {
        open();
        bar(3).setProgress(33);
        a.findViewById(R.id.txt_ch4).performClick();
        bar(20).setProgress(44);
        // The asserts run right after the click, so the edits must already be in mSelectedProgram
        // when Send is handled.
        a.findViewById(R.id.btn_quick_set_send).performClick();
        // Hour 3 on channel 1 is slot 3 of redCurve0, and hour 20 on channel 4 is slot 8 (20 % 12)
        // of whiteCurve1.
        assertEquals(33, a.mSelectedProgram.redCurve0.values[3]);
        assertEquals(44, a.mSelectedProgram.whiteCurve1.values[8]);
    }

    @Test
    public void aProgramChosenInTheListIsShownWithItsName() throws Exception {
        Program p = program();
        open(p);
        Intent request = choose(p.programName, false);
        assertEquals(ListActivity.class.getName(), request.getComponent().getClassName());
        assertTrue(p.compareProgram(a.mSelectedProgram));
        // Hour 13 on channel 1 reads slot 1 of redCurve1.
        assertEquals(p.redCurve1.values[1], bar(13).getProgress());
        assertEquals(p.programName, ((TextView) a.findViewById(R.id.txt_pre_set_program)).getText().toString());
    }

    @Test
    public void aProgramRemovedInTheListIsDeletedOnTheGatewayAndLocally() throws Exception {
        Program p = program();
        open(p);
        choose(p.programName, true);
        // The removal answers asynchronously, so the test waits for the local list to drop the
        // name before checking.
        TestLink.await(() -> !a.mProgramNameList.contains(p.programName));
        assertNull(ProgramUnil.getProgramByProgramName(p.programName, a.mProgramList));
        // saved() asks the gateway again, which shows the delete was not only local.
        assertNull(saved(p.programName));
    }

    @Test
    public void tappingATargetMarksOnlyIt() throws Exception {
        open();
        // All is the target selected when the screen opens.
        assertTrue(item("All").isSelected());
        item("g1").performClick();
        assertTrue(item("g1").isSelected());
        assertFalse(item("All").isSelected());
        assertFalse(item("d1").isSelected());
    }

    @Test
    public void aListedProgramReachesExactlyItsTargetsDevices() throws Exception {
        Program[] p = {program(), program(), program()};
        open(p);
        choose(p[0].programName, false);
        // Targeting d3 alone gives it p[0], and d1 keeps whatever it held before.
        item("d3").performClick();
        send();
        TestLink.refreshDevices();
        assertEquals(hex(p[0]), sent("d3"));
        assertNotEquals(hex(p[0]), sent("d1"));

        choose(p[1].programName, false);
        item("g1").performClick();
        send();
        TestLink.refreshDevices();
        assertEquals(hex(p[1]), sent("d1"));
        assertEquals(hex(p[1]), sent("d2"));
        // The g1 send leaves d3 with p[0] from the first send.
        assertEquals(hex(p[0]), sent("d3"));

        choose(p[2].programName, false);
        // All reaches every device and overwrites both earlier sends.
        item("All").performClick();
        send();
        TestLink.refreshDevices();
        for (String d : new String[] {"d1", "d2", "d3"}) {
            assertEquals(hex(p[2]), sent(d));
        }
    }

    /** Clicks Send on an edited program, names it in the dialog and waits till it is sent. */
    private void nameAndSend(String name) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.btn_quick_set_send).performClick();
        // Idles the main looper so the naming dialog that the click creates is showing before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The name field is the first child of the dialog's custom view.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The toast marks the end of the send; the saved value is checked afterwards through
        // saved().
        TestLink.await(() -> ShadowToast.shownToastCount() > toasts);
    }

    @Test
    public void anEditedProgramIsNamedSavedThenSent() throws Exception {
        open();
        String name = "Named " + System.nanoTime();
        // The value is 1 to 100 and never 0, so the check cannot pass on hour 5, which starts at
        // zero on channel 1.
        int value = 1 + new Random().nextInt(100);
        bar(5).setProgress(value);
        nameAndSend(name);
        // The stand-in answers in order, so the save is done once the send is.
        assertEquals(value, saved(name).redCurve0.values[5]);
        TestLink.refreshDevices();
        // With All still selected, d2 receives the named program's curves.
        assertEquals(hex(a.mSelectedProgram), sent("d2"));

        bar(6).setProgress(value);
        // An empty name is saved under ProgramUnil.unknownProgramName.
        nameAndSend("");
        assertEquals(value, saved(ProgramUnil.unknownProgramName).redCurve0.values[6]);
    }

    @Test
    public void cloudsSwitchOnForTheCurrentTarget() throws Exception {
        open();
        // g1 is chosen before opening clouds, so only d1 and d2 should get Enable set to 1.
        item("g1").performClick();
        a.findViewById(R.id.txt_cloud).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // CloudsActivity is built from the intent the click started, so it works on the current
        // target.
        CloudsActivity clouds = Robolectric.buildActivity(CloudsActivity.class, intent).setup().get();
        ((CompoundButton) clouds.findViewById(R.id.switch_clouds)).setChecked(true);
        clouds.findViewById(R.id.btn_clouds_send).performClick();
        // Waiting for a count of exactly 1 works because no other toast is shown in this test.
        TestLink.await(() -> ShadowToast.shownToastCount() == 1);
        TestLink.refreshDevices();
        assertEquals("1", device("d1").getMibVar("RgbwClouds", "Enable", "-"));
        assertEquals("1", device("d2").getMibVar("RgbwClouds", "Enable", "-"));
        assertNotEquals("1", device("d3").getMibVar("RgbwClouds", "Enable", "-"));
    }

    @Test
    public void backFinishes() throws Exception {
        open();
        a.findViewById(R.id.btn_back).performClick();
        // Back ends the activity rather than opening another screen.
        assertTrue(a.isFinishing());
    }
}
