/*
 * Formats a byte count in the largest unit, in steps of 1024, whose value is at least 1, then
 * applies a DecimalFormat pattern and appends the unit. format stores the size, and that runs
 * compute to fill dividedSize and dividedSizeUnit. Those getters therefore show the result of the
 * latest format call.
 */
package com.dorlero.core.util;

import java.text.DecimalFormat;

public class FileSizeFormat {
    public static final String UNIT_BYTE = "B",
            UNIT_KILO = "KB",
            UNIT_MEGA = "MB",
            UNIT_GIGA = "GB",
            UNIT_TERA = "TB";

    private long size;
    private double dividedSize;
    private String dividedSizeUnit;
    private String pattern;

    public FileSizeFormat(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public long getSize() {
        return size;
    }

    private void setSize(long size) {
        this.size = size;

        compute();
    }

    public double getDividedSize() {
        return dividedSize;
    }

    public String getDividedSizeUnit() {
        return dividedSizeUnit;
    }

    public long toByte() {
        return size;
    }

    public double toKilobyte() {
        return size / 1024.0f;
    }

    public double toMegabyte() {
        // The first division is a whole-number long division. For 1,572,864 bytes, 1572864 / 1024
        // = 1536, then 1536 / 1024.0 = 1.5.
        return size / 1024l / 1024.0f;
    }

    public double toGigabyte() {
        return size / 1024l / 1024l / 1024.0f;
    }

    public double toTerabyte() {
        return size / 1024l / 1024l / 1024l / 1024.0f;
    }

    public String format(long size) {
        setSize(size);

        // With pattern "#.##", format(1536) gives 1.5 KB and returns "1.5KB", with no space before
        // the unit.
        return new DecimalFormat(pattern).format(dividedSize) + dividedSizeUnit;
    }

    private void compute() {
        if (toTerabyte() >= 1) {
            dividedSize = toTerabyte();
            dividedSizeUnit = UNIT_TERA;
        } else if (toGigabyte() >= 1) {
            dividedSize = toGigabyte();
            dividedSizeUnit = UNIT_GIGA;
        } else if (toMegabyte() >= 1) {
            dividedSize = toMegabyte();
            dividedSizeUnit = UNIT_MEGA;
        } else if (toKilobyte() >= 1) {
            dividedSize = toKilobyte();
            dividedSizeUnit = UNIT_KILO;
        } else {
            // Sizes under 1024, zero and negative values included, fall through to bytes: 500
            // becomes "500B" with "#.##".
            dividedSize = toByte();
            dividedSizeUnit = UNIT_BYTE;
        }
    }
}
