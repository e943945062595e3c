/*
 * Checks that Program.Curve hex strings round-trip and that compareProgram looks only at the
 * curves.
 */
package com.hotechie.lt_adapter.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgramTest {

    @Test
    public void curveHexReadsBackWhatItWroteAndMissingDigitsReadAsZero() {
        Program.Curve curve = new Program.Curve();
        curve.values = new int[] {0, 5, 10, 20, 40, 60, 80, 100, 90, 50, 15, 1};
        // Each slot becomes two uppercase hex digits, so 10 is 0A and 100 is 64, and twelve slots
        // give 24 characters.
        assertEquals("00050A14283C50645A320F01", curve.toHexString());
        assertArrayEquals(curve.values, Program.Curve.createFrom(curve.toHexString()).values);
        // A string too short for even one slot leaves all twelve slots at zero. "0A64" fills only
        // slots 0 and 1, with 10 and 100.
        assertArrayEquals(new int[12], Program.Curve.createFrom("0").values);
        assertEquals(0x64, Program.Curve.createFrom("0A64").values[1]);
        assertEquals(0, Program.Curve.createFrom("0A64").values[2]);
    }

    @Test
    public void compareProgramComparesTheCurvesNotTheName() {
        Program a = new Program();
        Program b = new Program();
        a.programName = "a";
        b.programName = "b";
        assertTrue(a.compareProgram(b));
        b.whiteCurve1 = Program.Curve.createFrom("000000000000000000000001");
        assertFalse(a.compareProgram(b));
    }
}
