/*
 * Lets the user view, edit, name and send lighting curve programs to one device, a group, or all
 * devices. On creation it gathers the programs returned by DeviceManager, plus the eight presets
 * read from raw CSV resources, into mProgramList. It then shows one of them in
 * ProgramControlFragment and wires up the channel tabs, the cloud link and the preset picker. The
 * chosen target (type and id from DeviceAndGroupHListFragment) and mSelectedProgram are shared by
 * the send path. The send button takes the edited program from the fragment; if no listed program
 * matches it, the button first asks for a name and saves the program through DeviceManager before
 * sending. Sending turns the program's eight curves into one batch of RgbwCurves commands,
 * addressed by device id, group id, or an empty device id.
 */
package com.solrero.orphek;

import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.hotechie.lt_adapter.core.DeviceManager;
import com.hotechie.lt_adapter.data.Command;
import com.hotechie.lt_adapter.data.Program;
import com.solrero.orphek.fragment.DeviceAndGroupHListFragment;
import com.solrero.orphek.fragment.InputBoxDialogFragment;
import com.solrero.orphek.fragment.ProgramControlFragment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts the program editor and receives two kinds of callback: target selection from the
 * horizontal device/group list, and the name entered in the input dialog.
 */
public class ProgramActivity extends BaseFragmentActivity implements
        DeviceAndGroupHListFragment.DeviceAndGroupHListFragmentCallback,
        InputBoxDialogFragment.InputBoxDialogListener{
    private static final String TAG = "ProgramActivity";
    /**
     * Request code for ListActivity; onActivityResult acts only when a result comes back with this
     * code and RESULT_OK.
     */
    private static final int INTENT_CODE_LIST = 0x2;
    /**
     * Programs that can be looked up by name: device programs, plus each bundled preset whose name
     * no listed program already has.
     */
    public ArrayList<Program> mProgramList;
    /**
     * Names offered for selection: the eight preset names followed by device program names;
     * deleteProgram removes from it as well.
     */
    public ArrayList<String> mProgramNameList;
    private ProgramControlFragment mProgramControlFragment = null;
    private DeviceAndGroupHListFragment mDeviceAndGroupHListFragment = null;
    private ImageButton mBtnBack;
    private TextView mTextCloud;
    private TextView mTextPreSetProgram;
    private TextView mTextViewCh1;
    private TextView mTextViewCh2;
    private TextView mTextViewCh3;
    private TextView mTextViewCh4;
    private Button mBtnSend;
    /** File in res raw */
    private static int mSlowAcclimationFile = R.raw.program_1_slow_acclimation;
    private static int mIncreaseCoralGrowth = R.raw.program_2_increased_coral_growth;
    private static int mCoralColor = R.raw.program_3_coral_color;
    private static int mMaintainingFastGrowth = R.raw.program_4_maintaining_fast_growth;
    private static int mCoralColorGrowth = R.raw.program_5_coral_color_growth;
    private static int mCoralFragging = R.raw.program_6_coral_fragging;
    private static int mRetailerShowroom = R.raw.program_7_retailer_showroom;
    private static int mLPSSoftCorals = R.raw.program_8_lps_soft_corals;


    /**
     * Program shown in the control fragment and read by sendDataToDeviceAndGroup; it is replaced
     * from the fragment on send and by name when a program is picked from the list.
     */
    public Program mSelectedProgram;
    /**
     * One of TYPE_DEVICE, TYPE_GROUP or TYPE_ALL from DeviceAndGroupHListFragment; it decides how
     * commands are addressed. It starts as TYPE_ALL.
     */
    private int mGroupAndDevicesType;
    /**
     * Id of the selected device or group, copied into each command's device or group field; it
     * stays empty while the target is all.
     */
    private String mGroupAndDevicesId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the fragments below are looked up by id, or
        // findFragmentById finds nothing.
        setContentView(R.layout.activity_program);
        mProgramNameList = new ArrayList<>();
        mProgramList = new ArrayList<>();
        // Must run before the Slow Acclimation lookup below, because that lookup searches the
        // mProgramList filled here.
        getProgramsFromDeviceAndTxt();
        mProgramControlFragment = (ProgramControlFragment) getSupportFragmentManager().findFragmentById(R.id.frag_program_control);
        mDeviceAndGroupHListFragment = (DeviceAndGroupHListFragment) getSupportFragmentManager().findFragmentById(R.id.frag_hlist);
        // The starting state is "All": the list highlights All, the id is empty and the type is
        // TYPE_ALL, so a first send goes to every device.
        mDeviceAndGroupHListFragment.setSelectedDevice("All");
        mGroupAndDevicesId = "";
        mGroupAndDevicesType = DeviceAndGroupHListFragment.TYPE_ALL;


        //Initial Whole view
        mSelectedProgram = ProgramUnil.getProgramByProgramName("Slow Acclimation", mProgramList);
        mProgramControlFragment.setData(mSelectedProgram);
        // The chart starts on channel 1, matching the ch1 tab that is marked selected after the
        // tab listeners are set.
        mProgramControlFragment.updateSelectedChannel(1);

        mTextCloud = findViewById(R.id.txt_cloud);
        mTextCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current target so the cloud screen works on the same device, group or
                // all.
                Intent intent = new Intent(ProgramActivity.this, CloudsActivity.class);
                intent.putExtra("type", mGroupAndDevicesType);
                intent.putExtra("deviceGroupId", mGroupAndDevicesId);
                Util.moveToActivity(ProgramActivity.this, intent);
            }
        });

        mTextPreSetProgram = findViewById(R.id.txt_pre_set_program);
        mTextPreSetProgram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These names must match the case labels in getTxtProgramByProgramName exactly, or
                // picking one loads the wrong preset.
                final String[] strings = {"Slow Acclimation", "Increased Coral Growth", "Coral Color", "Maintaining Fast Growth"
                        ,"Coral Color Growth", "Coral Fragging","Retailer Showroom","Lps Soft Corals"
                };
                final ArrayList<String> allProgramList = new ArrayList<String>(Arrays.asList(strings));
                // preSetProgramList keeps only the eight bundled names, while allProgramList also
                // gets the names of device programs. The list screen opens only when getPrograms
                // succeeds.
                final ArrayList<String> preSetProgramList = new ArrayList<String>(Arrays.asList(strings));
                DeviceManager.sharedInstance().getPrograms(new DeviceManager.GetProgramsCallback() {
                    @Override
                    public void getProgramsSuccess(List<Program> programs) {
                        // Device program names follow the eight presets, in the order getPrograms
                        // returns them.
                        for (Program p: programs) {
                                allProgramList.add(p.programName);
                        }
                        Intent intent = new Intent(ProgramActivity.this, ListActivity.class);
                        intent.putStringArrayListExtra("preSetlist", preSetProgramList);
                        intent.putStringArrayListExtra("allList", allProgramList);
                        intent.putExtra("title", "Choose a program");
                        // The picked name and the chosen action come back in onActivityResult
                        // under INTENT_CODE_LIST.
                        Util.moveToActivityForResult(ProgramActivity.this, intent, INTENT_CODE_LIST);
                    }

                    @Override
                    public void getProgramsFail() {

                    }
                });
            }
        });
        mBtnBack = findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mTextViewCh1 = findViewById(R.id.txt_ch1);
        mTextViewCh2 = findViewById(R.id.txt_ch2);
        mTextViewCh3 = findViewById(R.id.txt_ch3);
        mTextViewCh4 = findViewById(R.id.txt_ch4);
        // Each tab marks only itself selected and tells the fragment which channel, 1 to 4, to
        // edit.
        mTextViewCh1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCh1.setSelected(true);
                mTextViewCh2.setSelected(false);
                mTextViewCh3.setSelected(false);
                mTextViewCh4.setSelected(false);
                mProgramControlFragment.updateSelectedChannel(1);
            }
        });
        mTextViewCh2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCh1.setSelected(false);
                mTextViewCh2.setSelected(true);
                mTextViewCh3.setSelected(false);
                mTextViewCh4.setSelected(false);
                mProgramControlFragment.updateSelectedChannel(2);
            }
        });
        mTextViewCh3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCh1.setSelected(false);
                mTextViewCh2.setSelected(false);
                mTextViewCh3.setSelected(true);
                mTextViewCh4.setSelected(false);
                mProgramControlFragment.updateSelectedChannel(3);
            }
        });
        mTextViewCh4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTextViewCh1.setSelected(false);
                mTextViewCh2.setSelected(false);
                mTextViewCh3.setSelected(false);
                mTextViewCh4.setSelected(true);
                mProgramControlFragment.updateSelectedChannel(4);
            }
        });
        // Matches the fragment's initial channel 1 set earlier in onCreate.
        mTextViewCh1.setSelected(true);

        mBtnSend = findViewById(R.id.btn_quick_set_send);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the program back from the fragment, so edits made in the chart are what
                // gets compared and sent.
                mSelectedProgram = mProgramControlFragment.getProgram();
                // A program equal to a listed one is sent at once; otherwise the dialog collects a
                // name, and onDialogPositiveClick saves and sends it.
                if(isExistInProgramList()){
                    sendDataToDeviceAndGroup();
                }else{
                    InputBoxDialogFragment dialog = new InputBoxDialogFragment();
                    dialog.updateDialog("nameProgram","Please name the program","");
                    // The entered name or a cancel comes back through this activity's
                    // InputBoxDialogListener methods.
                    dialog.show(getFragmentManager(), "InputBoxDialogFragment");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Refresh selected chart
        mProgramControlFragment.setData(mSelectedProgram);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only a successful return from the list screen. The result carries a type extra
        // that picks select or delete, and carries the program name as selectedMode.
        if(resultCode == RESULT_OK){
            if(requestCode == INTENT_CODE_LIST){
                if(ListActivity.action_select_program.equals(data.getExtras().getString("type"))) {
                    // The name is matched against mProgramList, which holds both presets and
                    // device programs; the chart is then refreshed and opened, and the preset
                    // label is set to the same name.
                    mSelectedProgram = ProgramUnil.getProgramByProgramName(data.getExtras().getString("selectedMode"), mProgramList);
                    mProgramControlFragment.setData(mSelectedProgram);
                    mProgramControlFragment.openChart();
                    mTextPreSetProgram.setText(data.getExtras().getString("selectedMode"));
                }
                if(ListActivity.action_delete_program.equals(data.getExtras().getString("type"))) {
                    // Deletion goes through DeviceManager; the local lists change only when it
                    // reports success.
                    Program deleteProgram = ProgramUnil.getProgramByProgramName(data.getExtras().getString("selectedMode"), mProgramList);
                    deleteProgram(deleteProgram);
                }
            }
        }
    }

    private void deleteProgram(Program program){
        DeviceManager.sharedInstance().deleteProgram(program, new DeviceManager.DeleteProgramCallback() {
            @Override
            public void deleteProgramSuccess(Program program) {
                // Removes the program from both local lists, then calls getPrograms with a null
                // callback, so nothing on this screen reacts to the reply.
                mProgramList.remove(program);
                mProgramNameList.remove(program.programName);
                DeviceManager.sharedInstance().getPrograms(null);
            }

            // On failure nothing changes, either in the lists or on screen.
            @Override
            public void deleteProgramFail() {

            }
        });
    }


    private void saveProgram(Program program){
        // Only an exactly empty name is replaced; a null or all-space name passes through
        // unchanged. The change is made on the same object, so the caller sees the substituted
        // name.
        if("".equals(program.programName)){
            program.programName = ProgramUnil.unknownProgramName;
        }
        DeviceManager.sharedInstance().setProgram(program, new DeviceManager.SetProgramCallback() {
            @Override
            public void setProgramSuccess(Program program) {
                // After a successful save, programs are requested again with a null callback; this
                // screen's lists are not touched here.
                DeviceManager.sharedInstance().getPrograms(null);
            }

            @Override
            public void setProgramFail() {

            }
        });
    }


    private List<String> stringToList(String programList){
        // Splits on space-comma-space; for example, "A , B" gives [A, B].
        return new ArrayList<String>(Arrays.asList(programList.split(" , ")));
    }

    private String listToString(List<String> programList){
        // Joins with a bare comma; for example, [A, B] gives "A,B".
        return TextUtils.join(",", programList);
    }



    /* Judge whether the current program is in the program list */
    private boolean isExistInProgramList(){
        boolean isExist = false;
        // Scans every entry without stopping early and yields true if compareProgram matches any
        // one. An empty list yields false, which sends the caller to the naming dialog.
        for(Program program : mProgramList){
            if(program.compareProgram(mSelectedProgram)){
                isExist = true;
            }
        }
        return isExist;
    }


    /*
        After get data from editor then send by action
           by device_id, group_id or all
        Send command is getting data from curves
    */
    private void sendDataToDeviceAndGroup(){
        // All three branches build the same eight commands, one per curve (red, green, blue and
        // white, each with curve 0 and 1), under the RgbwCurves MIB with the curve's hex string as
        // value. They differ only in addressing: device id with setBatchMibVar, group id with
        // setBatchMibVarByGroup, or empty device id with setBatchMibVar. A type outside these
        // three sends nothing.
        if(mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_DEVICE){
            ArrayList<Command> mCommandList = new ArrayList<>();
            Command mCommand1 = new Command();
            mCommand1.device = mGroupAndDevicesId;
            mCommand1.mib = "RgbwCurves";
            mCommand1.var = "RedCurve0";
            mCommand1.val = mSelectedProgram.redCurve0.toHexString();
            mCommandList.add(mCommand1);
            Command mCommand2 = new Command();
            mCommand2.device = mGroupAndDevicesId;
            mCommand2.mib = "RgbwCurves";
            mCommand2.var = "RedCurve1";
            mCommand2.val = mSelectedProgram.redCurve1.toHexString();
            mCommandList.add(mCommand2);
            Command mCommand3 = new Command();
            mCommand3.device = mGroupAndDevicesId;
            mCommand3.mib = "RgbwCurves";
            mCommand3.var = "GreenCurve0";
            mCommand3.val = mSelectedProgram.greenCurve0.toHexString();
            mCommandList.add(mCommand3);
            Command mCommand4 = new Command();
            mCommand4.device = mGroupAndDevicesId;
            mCommand4.mib = "RgbwCurves";
            mCommand4.var = "GreenCurve1";
            mCommand4.val = mSelectedProgram.greenCurve1.toHexString();
            mCommandList.add(mCommand4);
            Command mCommand5 = new Command();
            mCommand5.device = mGroupAndDevicesId;
            mCommand5.mib = "RgbwCurves";
            mCommand5.var = "BlueCurve0";
            mCommand5.val = mSelectedProgram.blueCurve0.toHexString();
            mCommandList.add(mCommand5);
            Command mCommand6 = new Command();
            mCommand6.device = mGroupAndDevicesId;
            mCommand6.mib = "RgbwCurves";
            mCommand6.var = "BlueCurve1";
            mCommand6.val = mSelectedProgram.blueCurve1.toHexString();
            mCommandList.add(mCommand6);
            Command mCommand7 = new Command();
            mCommand7.device = mGroupAndDevicesId;
            mCommand7.mib = "RgbwCurves";
            mCommand7.var = "WhiteCurve0";
            mCommand7.val = mSelectedProgram.whiteCurve0.toHexString();
            mCommandList.add(mCommand7);
            Command mCommand8 = new Command();
            mCommand8.device = mGroupAndDevicesId;
            mCommand8.mib = "RgbwCurves";
            mCommand8.var = "WhiteCurve1";
            mCommand8.val = mSelectedProgram.whiteCurve1.toHexString();
            mCommandList.add(mCommand8);

            // The success callback may arrive off the UI thread, so the sent message is posted
            // with runOnUiThread; a failure shows nothing.
            DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                @Override
                public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showCommandSentMsg(ProgramActivity.this);
                        }
                    });
                }

                @Override
                public void setBatchMibVarFail() {
                }
            });
        }
        // Group addressing puts the id in the group field and sends the batch through the
        // group-specific call.
        if(mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_GROUP){
            ArrayList<Command> mCommandList = new ArrayList<>();
            Command mCommand1 = new Command();
            mCommand1.group = mGroupAndDevicesId;
            mCommand1.mib = "RgbwCurves";
            mCommand1.var = "RedCurve0";
            mCommand1.val = mSelectedProgram.redCurve0.toHexString();
            mCommandList.add(mCommand1);
            Command mCommand2 = new Command();
            mCommand2.group = mGroupAndDevicesId;
            mCommand2.mib = "RgbwCurves";
            mCommand2.var = "RedCurve1";
            mCommand2.val = mSelectedProgram.redCurve1.toHexString();
            mCommandList.add(mCommand2);
            Command mCommand3 = new Command();
            mCommand3.group = mGroupAndDevicesId;
            mCommand3.mib = "RgbwCurves";
            mCommand3.var = "GreenCurve0";
            mCommand3.val = mSelectedProgram.greenCurve0.toHexString();
            mCommandList.add(mCommand3);
            Command mCommand4 = new Command();
            mCommand4.group = mGroupAndDevicesId;
            mCommand4.mib = "RgbwCurves";
            mCommand4.var = "GreenCurve1";
            mCommand4.val = mSelectedProgram.greenCurve1.toHexString();
            mCommandList.add(mCommand4);
            Command mCommand5 = new Command();
            mCommand5.group = mGroupAndDevicesId;
            mCommand5.mib = "RgbwCurves";
            mCommand5.var = "BlueCurve0";
            mCommand5.val = mSelectedProgram.blueCurve0.toHexString();
            mCommandList.add(mCommand5);
            Command mCommand6 = new Command();
            mCommand6.group = mGroupAndDevicesId;
            mCommand6.mib = "RgbwCurves";
            mCommand6.var = "BlueCurve1";
            mCommand6.val = mSelectedProgram.blueCurve1.toHexString();
            mCommandList.add(mCommand6);
            Command mCommand7 = new Command();
            mCommand7.group = mGroupAndDevicesId;
            mCommand7.mib = "RgbwCurves";
            mCommand7.var = "WhiteCurve0";
            mCommand7.val = mSelectedProgram.whiteCurve0.toHexString();
            mCommandList.add(mCommand7);
            Command mCommand8 = new Command();
            mCommand8.group = mGroupAndDevicesId;
            mCommand8.mib = "RgbwCurves";
            mCommand8.var = "WhiteCurve1";
            mCommand8.val = mSelectedProgram.whiteCurve1.toHexString();
            mCommandList.add(mCommand8);
            DeviceManager.sharedInstance().setBatchMibVarByGroup(mCommandList, new DeviceManager.SetBatchMibVarByGroupCallback() {
                @Override
                public void setBatchMibVarByGroupSuccess(ArrayList<Command> commandArrayList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showCommandSentMsg(ProgramActivity.this);
                        }
                    });
                }

                @Override
                public void setBatchMibVarByGroupFail() {

                }
            });
        }
        // All-devices addressing leaves the device field empty instead of naming a device, and
        // uses the same batch call as a single device.
        if(mGroupAndDevicesType == DeviceAndGroupHListFragment.TYPE_ALL){
            ArrayList<Command> mCommandList = new ArrayList<>();
            Command mCommand1 = new Command();
            mCommand1.device = "";
            mCommand1.mib = "RgbwCurves";
            mCommand1.var = "RedCurve0";
            mCommand1.val = mSelectedProgram.redCurve0.toHexString();
            mCommandList.add(mCommand1);
            Command mCommand2 = new Command();
            mCommand2.device = "";
            mCommand2.mib = "RgbwCurves";
            mCommand2.var = "RedCurve1";
            mCommand2.val = mSelectedProgram.redCurve1.toHexString();
            mCommandList.add(mCommand2);
            Command mCommand3 = new Command();
            mCommand3.device = "";
            mCommand3.mib = "RgbwCurves";
            mCommand3.var = "GreenCurve0";
            mCommand3.val = mSelectedProgram.greenCurve0.toHexString();
            mCommandList.add(mCommand3);
            Command mCommand4 = new Command();
            mCommand4.device = "";
            mCommand4.mib = "RgbwCurves";
            mCommand4.var = "GreenCurve1";
            mCommand4.val = mSelectedProgram.greenCurve1.toHexString();
            mCommandList.add(mCommand4);
            Command mCommand5 = new Command();
            mCommand5.device = "";
            mCommand5.mib = "RgbwCurves";
            mCommand5.var = "BlueCurve0";
            mCommand5.val = mSelectedProgram.blueCurve0.toHexString();
            mCommandList.add(mCommand5);
            Command mCommand6 = new Command();
            mCommand6.device = "";
            mCommand6.mib = "RgbwCurves";
            mCommand6.var = "BlueCurve1";
            mCommand6.val = mSelectedProgram.blueCurve1.toHexString();
            mCommandList.add(mCommand6);
            Command mCommand7 = new Command();
            mCommand7.device = "";
            mCommand7.mib = "RgbwCurves";
            mCommand7.var = "WhiteCurve0";
            mCommand7.val = mSelectedProgram.whiteCurve0.toHexString();
            mCommandList.add(mCommand7);
            Command mCommand8 = new Command();
            mCommand8.device = "";
            mCommand8.mib = "RgbwCurves";
            mCommand8.var = "WhiteCurve1";
            mCommand8.val = mSelectedProgram.whiteCurve1.toHexString();
            mCommandList.add(mCommand8);
            DeviceManager.sharedInstance().setBatchMibVar(mCommandList, new DeviceManager.SetBatchMibVarCallback() {
                @Override
                public void setBatchMibVarSuccess(ArrayList<Command> commandArrayList) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Util.showCommandSentMsg(ProgramActivity.this);
                        }
                    });
                }

                @Override
                public void setBatchMibVarFail() {
                }
            });
        }
    }


    /*
        Remember the checked device or group and pass it to the control fragment.
     */
    @Override
    public void onDevicesSelected(DeviceAndGroupHListFragment.ViewHolder viewHolder) {
        // Stores the target that later sends and the cloud screen use.
        mGroupAndDevicesId = viewHolder.id;
        mGroupAndDevicesType = viewHolder.type;
        mDeviceAndGroupHListFragment.setSelectedDevice(viewHolder.name);

        if (viewHolder.device != null) {
            Program newProgram = new Program();

            newProgram.redCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "RedCurve0", "0"));
            newProgram.redCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "RedCurve1", "0"));
            newProgram.greenCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "GreenCurve0", "0"));
            newProgram.greenCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "GreenCurve1", "0"));
            newProgram.blueCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "BlueCurve0", "0"));
            newProgram.blueCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "BlueCurve1", "0"));
            newProgram.whiteCurve0 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "WhiteCurve0", "0"));
            newProgram.whiteCurve1 = Program.Curve.createFrom(viewHolder.device.getMibVar("RgbwCurves", "WhiteCurve1", "0"));
        }
            // Tells the control fragment the new target, whether or not a device object is
            // attached.
            mProgramControlFragment.updateDevices(mGroupAndDevicesType,mGroupAndDevicesId);

    }

    /*
           Name and save the new program, then send it
           to the selected device or group
       */

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String inputTxt) {

        // The name is set before saveProgram, which turns an empty name into
        // ProgramUnil.unknownProgramName on this same object; so entering nothing shows that name
        // in the label.
        mSelectedProgram.programName = inputTxt;
        saveProgram(mSelectedProgram);
        mTextPreSetProgram.setText(mSelectedProgram.programName);
        // Adding the program to mProgramList lets a later send of the unchanged program find a
        // match and skip the dialog. The send happens right away, without waiting for the save to
        // succeed.
        mProgramList.add(mSelectedProgram);
        sendDataToDeviceAndGroup();

    }

    /**
     * Cancelling leaves the edited program unnamed, unsaved and unsent.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }


    /**
     * Loads one bundled preset. The name selects a raw CSV resource, each line becomes a row
     * through crunchifyCSVtoArrayList, and dataArrayToProgram builds the Program from those rows
     * under the requested name.
     */
    public Program getTxtProgramByProgramName(String name){
        InputStream is = null;
        switch (name){
            case "Slow Acclimation":
                is = this.getResources().openRawResource(mSlowAcclimationFile);
                break;
            case "Increased Coral Growth":
                is = this.getResources().openRawResource(mIncreaseCoralGrowth);
                break;
            case "Coral Color":
                is = this.getResources().openRawResource(mCoralColor);
                break;
            case "Maintaining Fast Growth":
                is = this.getResources().openRawResource(mMaintainingFastGrowth);
                break;
            case "Coral Color Growth":
                is = this.getResources().openRawResource(mCoralColorGrowth);
                break;
            case "Coral Fragging":
                is = this.getResources().openRawResource(mCoralFragging);
                break;
            case "Retailer Showroom":
                is = this.getResources().openRawResource(mRetailerShowroom);
                break;
            case "Lps Soft Corals":
                is = this.getResources().openRawResource(mLPSSoftCorals);
                break;
            // Any other name, including a device program name, reads the Slow Acclimation file.
            default:
                is = this.getResources().openRawResource(mSlowAcclimationFile);
                break;

        }



        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        ArrayList<ArrayList<String>> mProgramDataArray = new ArrayList<>();
        if (is != null) {
            try {
                String data;
                // Reads lines until the end of the stream; each line becomes one row, kept in file
                // order.
                while ((data = reader.readLine()) != null) {
                    mProgramDataArray.add(ProgramUnil.crunchifyCSVtoArrayList(data));
                }
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ProgramUnil.dataArrayToProgram(mProgramDataArray, name);
    }


    /**
     * Fills mProgramNameList and mProgramList. The names start with the eight presets and gain
     * device program names, and the programs gain device programs, in the getPrograms success
     * callback.
     */
    public void getProgramsFromDeviceAndTxt(){
        final String[] strings = {"Slow Acclimation", "Increased Coral Growth", "Coral Color", "Maintaining Fast Growth"
                ,"Coral Color Growth", "Coral Fragging","Retailer Showroom","Lps Soft Corals"
        };
        final ArrayList<String> stringListLocal = new ArrayList<String>(Arrays.asList(strings));
        final ArrayList<Program> programListLocal = new ArrayList<>();

        DeviceManager.sharedInstance().getPrograms(new DeviceManager.GetProgramsCallback() {
            @Override
            public void getProgramsSuccess(List<Program> programs) {
                for (Program p : programs) {
                    stringListLocal.add(p.programName);
                    programListLocal.add(p);
                }
            }

            @Override
            public void getProgramsFail() {

            }
        });
        // The lists are assigned by reference, so entries the callback adds, whenever it runs,
        // land in the activity's lists. If it has not run yet, mProgramList is empty here and all
        // eight presets are loaded from the raw files.
        mProgramNameList = stringListLocal;
        mProgramList = programListLocal;
        // For each name, the program built from its file is added only when no listed program has
        // the same name as that built program. Device program names are checked too; they match no
        // case label, so they are compared using the program built from the Slow Acclimation file.
        for (String s:mProgramNameList) {
            boolean isExist = false;
            for (Program p1:mProgramList) {
                if(p1.programName.equals(getTxtProgramByProgramName(s).programName)){
                    isExist = true;
                }
            }
            if(!isExist){
                mProgramList.add(getTxtProgramByProgramName(s));
            }
        }


    }
}
