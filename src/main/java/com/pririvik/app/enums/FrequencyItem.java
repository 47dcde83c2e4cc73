/*
 * Buckets a day count into a frequency band by testing it against each constant's day threshold in
 * ascending order, and the first threshold the count falls below wins. For example, 10 is not
 * below 7 but is below 30, giving WEEKS. Any count of 365 or more, and any negative count, lands
 * at one end, as YEARS or DAYS respectively.
 */
package com.pririvik.app.enums;

public enum FrequencyItem {
    DAYS(7), WEEKS(30), MONTHS(120), QUARTERS(365), YEARS(366);

    private int days;

    FrequencyItem(int days) {
        this.days = days;
    }

    public int getDays() {
        return days;
    }

    public static FrequencyItem getFrequencyItemByDays(int days) {
        FrequencyItem frequencyItem;
        if (days < DAYS.getDays()) {
            frequencyItem = DAYS;
        } else if (days < WEEKS.getDays()) {
            frequencyItem = WEEKS;
        } else if (days < MONTHS.getDays()) {
            frequencyItem = MONTHS;
        } else if (days < QUARTERS.getDays()) {
            frequencyItem = QUARTERS;
        } else {
            frequencyItem = YEARS;
        }
        return frequencyItem;
    }
}
