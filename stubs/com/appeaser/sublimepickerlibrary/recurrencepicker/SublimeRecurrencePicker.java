/*
 * Stand-in for the SublimePicker library's recurrence picker (not served by Maven Central):
 * only the RecurrenceOption enum that BLU's scheduler names.
 */
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    public enum RecurrenceOption {
        DOES_NOT_REPEAT, DAILY, WEEKLY, MONTHLY, YEARLY, CUSTOM
    }
}
