/*
 * Wraps a recurrence option name from SublimeRecurrencePicker and answers three questions: whether
 * it repeats, its repeat interval in milliseconds and the label to display. All comparisons ignore
 * case, and each method throws if the stored string is null.
 */
package com.welrilix.blu.scheduler;

import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;

/**
 * model describing recurrence of an alarm
 */
public class Recurrence {
    /**
     * Expected to be one of the OPTION strings; an unmatched value is treated as repeating every
     * 25 minutes.
     */
    String recurrenceString;

    /**
     * The int codes are not read by the methods here, which compare only the strings.
     */
    public static class OPTION {
        public static final String ONCE_STRING = SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT.name();
        public static final int ONCE = 0;

        public static final String DAILY_STRING = SublimeRecurrencePicker.RecurrenceOption.DAILY.name();
        public static final int DAILY = 1;

        public static final String WEEKLY_STRING = SublimeRecurrencePicker.RecurrenceOption.WEEKLY.name();
        public static final int WEEKLY = 2;

        public static final String MONTHLY_STRING = SublimeRecurrencePicker.RecurrenceOption.MONTHLY.name();
        public static final int MONTHLY = 3;

        public static final String YEARLY_STRING = SublimeRecurrencePicker.RecurrenceOption.YEARLY.name();
        public static final int YEARLY = 4;

        public static final String CUSTOM_STRING = SublimeRecurrencePicker.RecurrenceOption.CUSTOM.name();
        public static final int CUSTOM = 5;
    }

    public String getDisplayString() {
        if (this.recurrenceString.equalsIgnoreCase(OPTION.ONCE_STRING)){
            return "ONCE";
        }
        return recurrenceString;
    }

    /**
     * Method returns number of milliseconds between recurrence
     */
    public long getInterval(){
        // ONCE returns the daily value even though repeats reports that it does not repeat.
        if (this.recurrenceString.equalsIgnoreCase(OPTION.ONCE_STRING)
                || this.recurrenceString.equalsIgnoreCase(OPTION.DAILY_STRING)){
            // 24 * 60 * 60 * 1000 = 86,400,000 ms; the long cast keeps the larger multiples below
            // from overflowing int.
            return (long)24 * 60 * 60 * 1000; //to avoid erros make first int long
        } else if (this.recurrenceString.equalsIgnoreCase(OPTION.WEEKLY_STRING)){
            return 7 * (long)24 * 60 * 60 * 1000;
        } else if (this.recurrenceString.equalsIgnoreCase(OPTION.MONTHLY_STRING)){
            // Fixed 31- and 366-day spans, so monthly and yearly repeats drift away from calendar
            // dates.
            return 31 * (long)24 * 60 * 60 * 1000;
        } else if (this.recurrenceString.equalsIgnoreCase(OPTION.YEARLY_STRING)){
            return 366 * (long)24 * 60 * 60 * 1000;
        }
        // CUSTOM and any unmatched string get 25 minutes: 25 * 60 * 1000 = 1,500,000 ms, small
        // enough for int arithmetic.
        return 25 * 60 * 1000;
    }

    public Recurrence(String recurrenceString){
        this.recurrenceString = recurrenceString;
    }

    /**
     * is recurring daily, weekly, etc.
     */
    public boolean repeats(){
        // Only the DOES_NOT_REPEAT name counts as non-repeating; CUSTOM and unknown strings
        // repeat.
        return !this.recurrenceString.equalsIgnoreCase(OPTION.ONCE_STRING);
    }
}
