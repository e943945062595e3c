/*
 * Screens hold and compare these, DeviceManager sends them as eight hex strings, and ProgramUnil
 * fills them from CSV rows through curve. Each Curve is its own object made with the program, so
 * curve() returns a live Curve whose values can be written in place.
 */
package com.hotechie.lt_adapter.data;

import java.util.Arrays;

/**
 * A lighting program: for each channel (red, green, blue, white) two curves of twelve hourly
 * intensities, Curve0 for hours 0-11 and Curve1 for hours 12-23.
 */
public class Program {
    public String programName;
    public Curve redCurve0 = new Curve();
    public Curve redCurve1 = new Curve();
    public Curve greenCurve0 = new Curve();
    public Curve greenCurve1 = new Curve();
    public Curve blueCurve0 = new Curve();
    public Curve blueCurve1 = new Curve();
    public Curve whiteCurve0 = new Curve();
    public Curve whiteCurve1 = new Curve();

    /** Compares the eight curves; the name is not compared. */
    public boolean compareProgram(Program other) {
        return other != null
                && redCurve0.equals(other.redCurve0) && redCurve1.equals(other.redCurve1)
                && greenCurve0.equals(other.greenCurve0) && greenCurve1.equals(other.greenCurve1)
                && blueCurve0.equals(other.blueCurve0) && blueCurve1.equals(other.blueCurve1)
                && whiteCurve0.equals(other.whiteCurve0) && whiteCurve1.equals(other.whiteCurve1);
    }

    /**
     * The curve holding this hour (0-23) of this channel (1-4 = red, green, blue, white): Curve0 for
     * hours 0-11, Curve1 for hours 12-23.
     */
    public Curve curve(int channel, int hour) {
        // Hour 12 is the first hour of Curve1; callers index the returned values with hour % 12.
        boolean am = hour < 12;
        switch (channel) {
            case 2:
                return am ? greenCurve0 : greenCurve1;
            case 3:
                return am ? blueCurve0 : blueCurve1;
            case 4:
                return am ? whiteCurve0 : whiteCurve1;
            // Any other channel number, including 0 or 5, falls to red.
            default:
                return am ? redCurve0 : redCurve1;
        }
    }

    /** Twelve hourly intensities, 0-100. */
    public static class Curve {
        public int[] values = new int[12];

        /** Two hex digits a value; digits that are missing read as 0, so "0" is all off. */
        public static Curve createFrom(String hex) {
            Curve curve = new Curve();
            // Right-padding with '0' means "64" gives 100 at hour 0 and 0 for the other eleven
            // hours. Digits past the 24th are ignored, and a non-hex digit throws
            // NumberFormatException.
            StringBuilder digits = new StringBuilder(hex);
            while (digits.length() < curve.values.length * 2) {
                digits.append('0');
            }
            for (int i = 0; i < curve.values.length; i++) {
                curve.values[i] = Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
            }
            return curve;
        }

        public String toHexString() {
            StringBuilder hex = new StringBuilder();
            for (int value : values) {
                // Two uppercase hex digits per value, e.g. 100 gives "64"; only values 0-255 keep
                // the string at 24 digits for createFrom to read back.
                hex.append(String.format("%02X", value));
            }
            return hex.toString();
        }

        @Override
        public boolean equals(Object o) {
            // Compares the twelve values element by element, and hashCode is kept consistent with
            // this.
            return o instanceof Curve && Arrays.equals(values, ((Curve) o).values);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
