/*
 * Turns each gateway command into a JSON request sent through LongtoothManager, parses the answer,
 * and reports to a typed callback. refreshDevices is the only method that changes state: it swaps
 * in new device and group lists after the whole answer parses, so a bad or failed answer keeps the
 * old lists. Every write goes through setMibVars as one "setMibVars" request. Success callbacks
 * hand back the caller's own Command list or Program, not anything read from the answer. Until
 * connectWithId sets the gateway id, LongtoothManager fails every request.
 */
package com.hotechie.lt_adapter.core;

import com.hotechie.lt_adapter.data.Command;
import com.hotechie.lt_adapter.data.Device;
import com.hotechie.lt_adapter.data.Group;
import com.hotechie.lt_adapter.data.Program;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The requests the screens make to the gateway, and the cache of its devices and groups. Callbacks
 * run on the main thread and may be null.
 */
public class DeviceManager {
    /**
     * Created lazily by sharedInstance under the class lock, so every screen shares this one
     * cache.
     */
    private static DeviceManager sInstance = null;

    private String mUser = null;
    /**
     * Never changed in place: refreshDevices assigns a new list, so a reference taken earlier from
     * getDevices keeps showing the old snapshot. mGroups follows the same rule.
     */
    private List<Device> mDevices = new ArrayList<>();
    private List<Group> mGroups = new ArrayList<>();

    /**
     * For each request either the Success or the Fail method runs, never both, because
     * LongtoothManager picks one of onResponse and onFail.
     */
    public interface GetProgramsCallback {
        void getProgramsSuccess(List<Program> programs);

        void getProgramsFail();
    }

    public interface SetProgramCallback {
        void setProgramSuccess(Program program);

        void setProgramFail();
    }

    public interface DeleteProgramCallback {
        void deleteProgramSuccess(Program program);

        void deleteProgramFail();
    }

    public interface SetMibVarCallback {
        void setMibVarSuccess(Command command);

        void setMibVarFail();
    }

    public interface SetBatchMibVarCallback {
        void setBatchMibVarSuccess(ArrayList<Command> commandArrayList);

        void setBatchMibVarFail();
    }

    /**
     * Sends the same setMibVars request as SetBatchMibVarCallback; only the callback that is told
     * differs.
     */
    public interface SetBatchMibVarByGroupCallback {
        void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList);

        void setBatchMibVarByGroupFail();
    }

    public interface RefreshDevicesCallback {
        void refreshDevicesSuccess();

        void refreshDevicesFail();
    }

    public static synchronized DeviceManager sharedInstance() {
        if (sInstance == null) {
            sInstance = new DeviceManager();
        }
        return sInstance;
    }

    /** Picks the gateway that every request goes to, and refreshes the device cache from it. */
    public void connectWithId(String ltid, RefreshDevicesCallback callback) {
        // Stored on the LongtoothManager singleton, so it applies to every later request from
        // anywhere, not only from this manager.
        LongtoothManager.sharedInstance().otherId = ltid;
        refreshDevices(callback);
    }

    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Returns the live cached list, which is empty until the first successful refresh.
     */
    public List<Device> getDevices() {
        return mDevices;
    }

    public List<Group> getGroups() {
        return mGroups;
    }

    public void refreshDevices(final RefreshDevicesCallback callback) {
        send(json("cmd", "getDevices"), new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                List<Device> devices = new ArrayList<>();
                JSONArray array = response.getJSONArray("devices");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Device device = new Device();
                    device.id = item.getString("id");
                    // A device with no "name" shows its id, e.g. {"id":"A1"} gets the name "A1".
                    device.name = item.optString("name", device.id);
                    // "mibs" nests mib name to an object of variable name to value, and is copied
                    // into Device.mibs in the same shape.
                    JSONObject mibs = item.getJSONObject("mibs");
                    for (Iterator<String> m = mibs.keys(); m.hasNext(); ) {
                        String mib = m.next();
                        JSONObject vars = mibs.getJSONObject(mib);
                        Map<String, String> values = new HashMap<>();
                        for (Iterator<String> v = vars.keys(); v.hasNext(); ) {
                            String var = v.next();
                            values.put(var, vars.getString(var));
                        }
                        device.mibs.put(mib, values);
                    }
                    devices.add(device);
                }
                List<Group> groups = new ArrayList<>();
                array = response.getJSONArray("groups");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    Group group = new Group();
                    group.id = item.getString("id");
                    group.name = item.optString("name", group.id);
                    // Members are device id strings and are not checked against the devices array
                    // just read.
                    JSONArray members = item.getJSONArray("devices");
                    for (int j = 0; j < members.length(); j++) {
                        group.devices.add(members.getString(j));
                    }
                    groups.add(group);
                }
                // Both fields are set together, and only after both arrays have parsed, so groups
                // and devices always come from one answer.
                mDevices = devices;
                mGroups = groups;
                if (callback != null) callback.refreshDevicesSuccess();
            }

            @Override
            public void onFail() {
                if (callback != null) callback.refreshDevicesFail();
            }
        });
    }

    /**
     * Programs are not cached; each call asks the gateway again.
     */
    public void getPrograms(final GetProgramsCallback callback) {
        send(json("cmd", "getPrograms"), new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) throws JSONException {
                List<Program> programs = new ArrayList<>();
                JSONArray array = response.getJSONArray("programs");
                for (int i = 0; i < array.length(); i++) {
                    // programFromJson falls back to defaults for missing fields, so only a missing
                    // "programs" array or a non-object item fails the call.
                    programs.add(programFromJson(array.getJSONObject(i)));
                }
                if (callback != null) callback.getProgramsSuccess(programs);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.getProgramsFail();
            }
        });
    }

    public void setProgram(final Program program, final SetProgramCallback callback) {
        // programToJson calls toHexString on all eight curves, so each curve field must be
        // non-null when this runs.
        send(json("cmd", "setProgram", "program", programToJson(program)), new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                // Success returns the same Program that was passed in; nothing from the answer is
                // read.
                if (callback != null) callback.setProgramSuccess(program);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.setProgramFail();
            }
        });
    }

    public void deleteProgram(final Program program, final DeleteProgramCallback callback) {
        // Only the name is sent; a null programName makes json() drop the "name" key.
        send(json("cmd", "deleteProgram", "name", program.programName), new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) callback.deleteProgramSuccess(program);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.deleteProgramFail();
            }
        });
    }

    /**
     * Wraps one Command in a one-item list. Its group stays null, so the request addresses the
     * device only.
     */
    public void setMibVar(String device, String mib, String var, String val, final SetMibVarCallback callback) {
        final Command command = new Command();
        command.device = device;
        command.mib = mib;
        command.var = var;
        command.val = val;
        ArrayList<Command> commands = new ArrayList<>();
        commands.add(command);
        setMibVars(commands, new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) callback.setMibVarSuccess(command);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.setMibVarFail();
            }
        });
    }

    /**
     * The same list object goes back to the callback, so changes made to it after this call show
     * up there.
     */
    public void setBatchMibVar(final ArrayList<Command> commands, final SetBatchMibVarCallback callback) {
        setMibVars(commands, new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) callback.setBatchMibVarSuccess(commands);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.setBatchMibVarFail();
            }
        });
    }

    public void setBatchMibVarByGroup(final ArrayList<Command> commands, final SetBatchMibVarByGroupCallback callback) {
        setMibVars(commands, new LongtoothManager.ResponseCallback() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) callback.setBatchMibVarByGroupSuccess(commands);
            }

            @Override
            public void onFail() {
                if (callback != null) callback.setBatchMibVarByGroupFail();
            }
        });
    }

    /** One request for a list of commands; a command with a group goes to that group's devices. */
    private void setMibVars(ArrayList<Command> commands, LongtoothManager.ResponseCallback callback) {
        // Null fields are left out by json(), e.g. a group command with a null device becomes
        // {"group":"g1","mib":...,"var":...,"val":...}.
        JSONArray array = new JSONArray();
        for (Command command : commands) {
            array.put(json("device", command.device, "group", command.group,
                    "mib", command.mib, "var", command.var, "val", command.val));
        }
        // The whole batch is one request, so one success or one failure covers every command in
        // it.
        send(json("cmd", "setMibVars", "commands", array), callback);
    }

    /**
     * Every request in this class passes through here to the LongtoothManager singleton and its
     * current otherId.
     */
    private void send(JSONObject request, LongtoothManager.ResponseCallback callback) {
        LongtoothManager.sharedInstance().request(request, callback);
    }

    /** A JSON object of the given names and values; a null value leaves its name out. */
    private static JSONObject json(Object... namesAndValues) {
        // Names sit at even indices and each value at the odd index after it. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String name throws ClassCastException.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                // putOpt skips the pair when the value is null, which is how optional fields such
                // as "group" are left out.
                json.putOpt((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // putOpt's checked JSONException, e.g. for a non-finite number, is rethrown unchecked
            // so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject programToJson(Program program) {
        // Keys are the wire names. Each curve becomes 24 hex digits, e.g. twelve values of 100
        // give "64" repeated twelve times.
        return json("name", program.programName,
                "RedCurve0", program.redCurve0.toHexString(),
                "RedCurve1", program.redCurve1.toHexString(),
                "GreenCurve0", program.greenCurve0.toHexString(),
                "GreenCurve1", program.greenCurve1.toHexString(),
                "BlueCurve0", program.blueCurve0.toHexString(),
                "BlueCurve1", program.blueCurve1.toHexString(),
                "WhiteCurve0", program.whiteCurve0.toHexString(),
                "WhiteCurve1", program.whiteCurve1.toHexString());
    }

    private static Program programFromJson(JSONObject item) {
        Program program = new Program();
        // optString without a fallback gives "" when "name" is absent.
        program.programName = item.optString("name");
        // A missing curve reads as "0", which Curve.createFrom pads to twelve zeros.
        program.redCurve0 = Program.Curve.createFrom(item.optString("RedCurve0", "0"));
        program.redCurve1 = Program.Curve.createFrom(item.optString("RedCurve1", "0"));
        program.greenCurve0 = Program.Curve.createFrom(item.optString("GreenCurve0", "0"));
        program.greenCurve1 = Program.Curve.createFrom(item.optString("GreenCurve1", "0"));
        program.blueCurve0 = Program.Curve.createFrom(item.optString("BlueCurve0", "0"));
        program.blueCurve1 = Program.Curve.createFrom(item.optString("BlueCurve1", "0"));
        program.whiteCurve0 = Program.Curve.createFrom(item.optString("WhiteCurve0", "0"));
        program.whiteCurve1 = Program.Curve.createFrom(item.optString("WhiteCurve1", "0"));
        return program;
    }
}
