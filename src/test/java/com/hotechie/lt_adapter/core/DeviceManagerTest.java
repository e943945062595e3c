/*
 * Runs DeviceManager against the gateway that TestLink selects before each test, covering saved
 * programs, MIB writes by device and by group, and failure paths. Every operation is asynchronous:
 * a callback stores "ok" or "fail" in mResult, and awaitResult waits for it, checks it and clears
 * it so the next call starts fresh. As the assertions show, the gateway holds devices d1, d2 and
 * d3, with d1 and d2 in group g1.
 */
package com.hotechie.lt_adapter.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hotechie.lt_adapter.data.Command;
import com.hotechie.lt_adapter.data.Device;
import com.hotechie.lt_adapter.data.Program;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import xpod.longtooth.TestLink;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    /**
     * This is the shared singleton, so state such as the device cache carries over from one test
     * to the next.
     */
    private final DeviceManager mManager = DeviceManager.sharedInstance();
    /** What the last callback said: "ok", "fail", or null while none came. */
    private String mResult;
    /**
     * mGetPrograms sets this on success, and findProgram searches the last list received.
     */
    private List<Program> mPrograms;

    @Before
    public void connect() throws Exception {
        // Runs before every test, so a test that clears the gateway id does not affect the next
        // one.
        TestLink.pickGateway();
    }

    private final DeviceManager.GetProgramsCallback mGetPrograms = new DeviceManager.GetProgramsCallback() {
        @Override
        public void getProgramsSuccess(List<Program> programs) {
            mPrograms = programs;
            mResult = "ok";
        }

        @Override
        public void getProgramsFail() {
            mResult = "fail";
        }
    };

    private final DeviceManager.SetMibVarCallback mSetMibVar = new DeviceManager.SetMibVarCallback() {
        @Override
        public void setMibVarSuccess(Command command) {
            mResult = "ok";
        }

        @Override
        public void setMibVarFail() {
            mResult = "fail";
        }
    };

    /**
     * Waits until any callback has answered, then checks which answer came. Clearing mResult
     * afterwards is what lets the next await block again.
     */
    private void awaitResult(String expected) throws Exception {
        TestLink.await(() -> mResult != null);
        assertEquals(expected, mResult);
        mResult = null;
    }

    private Program findProgram(String name) {
        for (Program program : mPrograms) {
            if (name.equals(program.programName)) {
                return program;
            }
        }
        return null;
    }

    /**
     * Reads the cache, not the gateway, so a refresh must come first. It gives "none" when the
     * device lacks the variable and null when no device has that id.
     */
    private String valueOf(String device, String mib) {
        for (Device d : mManager.getDevices()) {
            if (d.id.equals(device)) {
                return d.getMibVar(mib, "Value", "none");
            }
        }
        return null;
    }

    @Test
    public void savedProgramComesBackAndIsGoneAfterDelete() throws Exception {
        // Six hex digits set only slots 0 to 2 (10, 20 and 30). The other nine slots read as zero.
        Program program = new Program();
        program.programName = "Saved";
        program.blueCurve1 = Program.Curve.createFrom("0A141E");
        mManager.setProgram(program, new DeviceManager.SetProgramCallback() {
            @Override
            public void setProgramSuccess(Program program) {
                mResult = "ok";
            }

            @Override
            public void setProgramFail() {
                mResult = "fail";
            }
        });
        awaitResult("ok");
        mManager.getPrograms(mGetPrograms);
        awaitResult("ok");
        // compareProgram looks only at the curves, so this checks that the values came back and
        // not just the name.
        assertTrue(program.compareProgram(findProgram("Saved")));

        mManager.deleteProgram(program, new DeviceManager.DeleteProgramCallback() {
            @Override
            public void deleteProgramSuccess(Program deleted) {
                mResult = "ok";
            }

            @Override
            public void deleteProgramFail() {
                mResult = "fail";
            }
        });
        awaitResult("ok");
        mManager.getPrograms(mGetPrograms);
        awaitResult("ok");
        // The list fetched after the delete, not the earlier one, must lack the name.
        assertNull(findProgram("Saved"));
    }

    @Test
    public void batchByGroupReachesOnlyTheGroupsDevices() throws Exception {
        // The command names a group and no device, so it should reach only g1's members.
        Command command = new Command();
        command.group = "g1";
        command.mib = "GroupMib";
        command.var = "Value";
        command.val = "7";
        ArrayList<Command> commands = new ArrayList<>();
        commands.add(command);
        mManager.setBatchMibVarByGroup(commands, new DeviceManager.SetBatchMibVarByGroupCallback() {
            @Override
            public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                mResult = "ok";
            }

            @Override
            public void setBatchMibVarByGroupFail() {
                mResult = "fail";
            }
        });
        awaitResult("ok");
        // Reloads the device cache so valueOf sees what the gateway now holds.
        TestLink.refreshDevices();
        assertEquals("7", valueOf("d1", "GroupMib"));
        assertEquals("7", valueOf("d2", "GroupMib"));
        // d3 is outside g1, so it still lacks the variable and valueOf returns the default.
        assertEquals("none", valueOf("d3", "GroupMib"));
    }

    @Test
    public void emptyDeviceReachesEveryDeviceAndTheCacheHoldsWhatTheGatewayHas() throws Exception {
        // An empty device id addresses every device, which is why both d1 and d3 end up with 5.
        mManager.setMibVar("", "AllMib", "Value", "5", mSetMibVar);
        awaitResult("ok");
        TestLink.refreshDevices();
        // After the refresh the cache mirrors the gateway: three devices, with g1 first in the
        // group list.
        assertEquals(3, mManager.getDevices().size());
        assertEquals("5", valueOf("d1", "AllMib"));
        assertEquals("5", valueOf("d3", "AllMib"));
        assertEquals("g1", mManager.getGroups().get(0).id);
    }

    @Test
    public void unknownDeviceAndNoGatewayFail() throws Exception {
        // An unknown device id fails through the callback, not by throwing.
        mManager.setMibVar("nope", "AllMib", "Value", "5", mSetMibVar);
        awaitResult("fail");
        // Clearing the gateway id is enough to make the next request fail.
        LongtoothManager.sharedInstance().otherId = null;
        mManager.getPrograms(mGetPrograms);
        awaitResult("fail");
    }
}
