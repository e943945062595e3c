/*
 * Works on Program lists from DeviceManager and on CSV lines: crunchifyCSVtoArrayList splits a
 * line, and dataArrayToProgram writes the rows into a new Program's curves.
 */
package com.solrero.orphek;

import android.text.TextUtils;

import com.hotechie.lt_adapter.data.Program;

import java.util.ArrayList;
import java.util.List;

/**
 * Program helpers: lookup by name and reading the bundled CSV programs.
 */
public class ProgramUnil {
    /** Name a program saved with an empty name gets. */
    public static String unknownProgramName = "Unknown Program";

    /** The first program with that name, or null when there is none. */
    public static Program getProgramByProgramName(String name, List<Program> programs) {
        for (Program program : programs) {
            // TextUtils.equals treats two nulls as equal, so a null name finds a program with a
            // null name.
            if (TextUtils.equals(name, program.programName)) {
                return program;
            }
        }
        return null;
    }

    /** Splits one CSV line on commas; each field is trimmed. */
    public static ArrayList<String> crunchifyCSVtoArrayList(String csv) {
        ArrayList<String> result = new ArrayList<>();
        // String.split drops trailing empty fields. An empty line gives one empty field, which
        // dataArrayToProgram then skips.
        for (String field : csv.split(",")) {
            result.add(field.trim());
        }
        return result;
    }

    /**
     * Rows are "hour,red,green,blue,white" with hour 0-23, each value going to Program.curve. Rows
     * with fewer fields (a blank line) are skipped.
     */
    public static Program dataArrayToProgram(ArrayList<ArrayList<String>> rows, String name) {
        Program program = new Program();
        program.programName = name;
        for (ArrayList<String> row : rows) {
            if (row.size() < 5) {
                continue;
            }
            // Field 0 must be an integer, so a header row throws NumberFormatException. For
            // example, "13,50,0,0,80" writes index 1 of redCurve1, greenCurve1, blueCurve1 and
            // whiteCurve1.
            int hour = Integer.parseInt(row.get(0));
            for (int channel = 1; channel <= 4; channel++) {
                program.curve(channel, hour).values[hour % 12] = Integer.parseInt(row.get(channel));
            }
        }
        return program;
    }
}
