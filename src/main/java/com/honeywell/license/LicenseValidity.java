package com.honeywell.license;

/**
 * How long the licence remains valid: whole days and the hours beyond them.
 */
public class LicenseValidity {
    private final int days;
    private final int hours;

    /**
     * For example, 1 day and 6 hours is stored as (1, 6). Neither value is checked.
     */
    public LicenseValidity(int days, int hours) {
        this.days = days;
        this.hours = hours;
    }

    public int getDays() {
        return days;
    }

    public int getHours() {
        return hours;
    }
}
