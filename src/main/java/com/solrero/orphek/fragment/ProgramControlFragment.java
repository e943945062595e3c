/*
 * Draws a 24-row chart, one labelled SeekBar per hour, for one colour channel of a lighting
 * program, and writes the user's moves into a private copy of that program. Both setData and
 * updateSelectedChannel go through redraw, which sets every bar from the copy. getProgram returns
 * a fresh copy, so callers never share the edited one. The mDrawing flag keeps bars moved by
 * redraw apart from bars moved by the user. The chart exists only between onCreateView and
 * onDestroyView, and redraw does nothing outside that span or before setData.
 */
package com.solrero.orphek.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.hotechie.lt_adapter.data.Program;
import com.solrero.orphek.R;

/**
 * The program chart: one SeekBar (0-100) per hour for the selected channel (1-4 = red, green,
 * blue, white). Edits go into a working copy of the program that setData was given.
 */
public class ProgramControlFragment extends Fragment {
    /**
     * Each hour indexes slot hour % 12 of the curve that curve(channel, hour) returns, so 24 rows
     * cover 12 slots twice. For example, hour 20 on channel 4 lands in slot 8 of whiteCurve1, as
     * the activity test checks.
     */
    private static final int HOURS = 24;

    private Program mProgram = null;
    /**
     * Channel 1 is the one shown when the chart first opens.
     */
    private int mChannel = 1;
    private int mType;
    private String mId;

    private LinearLayout mLayoutChart = null;
    /**
     * onCreateView fills this in hour order, so redraw can use the index as the hour.
     */
    private SeekBar[] mSeekBars = new SeekBar[HOURS];
    // True while the bars are set from the program, so those changes are not written back.
    private boolean mDrawing = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_program_control, container, false);
        mLayoutChart = view.findViewById(R.id.layout_chart);
        for (int hour = 0; hour < HOURS; hour++) {
            LinearLayout row = new LinearLayout(getActivity());
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(getActivity());
            label.setText(String.format("%02d:00", hour));
            row.addView(label);
            SeekBar seekBar = new SeekBar(getActivity());
            seekBar.setMax(100);
            // Copied into a final so each listener keeps its own hour.
            final int h = hour;
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Skips the write while redraw is setting the bars or before any program
                    // exists. Otherwise every change, whether from the user or from setProgress in
                    // code, lands in the copy at once.
                    if (!mDrawing && mProgram != null) {
                        mProgram.curve(mChannel, h).values[h % 12] = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            row.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            mLayoutChart.addView(row);
            mSeekBars[hour] = seekBar;
        }
        // Draws straight away when setData ran before the view existed. Otherwise this is a no-op
        // until setData is called.
        redraw();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // With the layout cleared, redraw and openChart skip until a new view is created.
        mLayoutChart = null;
    }

    /** Keeps a copy of the program and shows it; null keeps the current one. */
    public void setData(Program program) {
        if (program == null) {
            return;
        }
        // Because this is a copy, later edits never reach the caller's object, and a later setData
        // discards all edits made so far.
        mProgram = copy(program);
        redraw();
    }

    public void updateSelectedChannel(int channel) {
        mChannel = channel;
        redraw();
    }

    /** A new copy of the edited program, name included. */
    public Program getProgram() {
        return copy(mProgram);
    }

    public void openChart() {
        if (mLayoutChart != null) {
            mLayoutChart.setVisibility(View.VISIBLE);
        }
    }

    public void updateDevices(int type, String id) {
        mType = type;
        mId = id;
    }

    private void redraw() {
        if (mLayoutChart == null || mProgram == null) {
            return;
        }
        // Held true across the whole loop, because setProgress calls onProgressChanged, and none
        // of those 24 calls may write back into the program.
        mDrawing = true;
        for (int hour = 0; hour < HOURS; hour++) {
            mSeekBars[hour].setProgress(mProgram.curve(mChannel, hour).values[hour % 12]);
        }
        mDrawing = false;
    }

    /**
     * The name is shared, which is fine because strings are immutable. Each of the eight curves
     * gets its own cloned array inside a new Program, so edits to the result never touch the
     * source.
     */
    private static Program copy(Program program) {
        Program result = new Program();
        result.programName = program.programName;
        result.redCurve0.values = program.redCurve0.values.clone();
        result.redCurve1.values = program.redCurve1.values.clone();
        result.greenCurve0.values = program.greenCurve0.values.clone();
        result.greenCurve1.values = program.greenCurve1.values.clone();
        result.blueCurve0.values = program.blueCurve0.values.clone();
        result.blueCurve1.values = program.blueCurve1.values.clone();
        result.whiteCurve0.values = program.whiteCurve0.values.clone();
        result.whiteCurve1.values = program.whiteCurve1.values.clone();
        return result;
    }
}
