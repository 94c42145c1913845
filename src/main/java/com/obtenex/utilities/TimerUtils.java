/*
 * Feeds a timer picker with three parallel tables that share one index: durations in seconds, full
 * localized labels, and short labels made from the first letter of each unit word. Index 0 is the
 * off choice and the rest climb from one second to one year. The three arrays must keep the same
 * length and order, so a new duration needs an entry at the same position in all three.
 */
package com.obtenex.utilities;

import android.content.Context;
import android.content.res.Resources;

import com.obtenex.R;

public class TimerUtils {

    /**
     * A plain zero-second value, separate from the -1 held at index 0 of timerValues.
     */
    public static final int TIMER_DISABLED = 0;

    /**
     * Durations in seconds. A month counts as 30 days and a year as twelve such months, so the
     * last entry is 12*30*24*60*60 = 31,104,000, well within int range. Index 17 holds 1*60 = 60,
     * which matches the 1-minute label at the same index.
     */
    public static final int[] timerValues = {
            -1, // Special magic value for selecting 'Off'
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
            10,
            11,
            12,
            13,
            14,
            15,
            30,
            1*60,
            5*60,
            1*60*60,
            1*24*60*60,
            7*24*60*60,
            30*24*60*60,
            6*30*24*60*60,
            12*30*24*60*60,
    };

    /**
     * Builds the long labels from string resources on each call, so they follow the current
     * locale, and entry i describes timerValues[i]. Each count is a fixed digit, followed by the
     * singular resource for 1 and the plural one otherwise.
     */
    public static String[] getTimerTextValues(Context context){
        Resources res = context.getResources();
       return new String[] {
                res.getString(R.string.off_title),
                "1 " + res.getString(R.string.second),
                "2 " + res.getString(R.string.seconds),
                "3 " + res.getString(R.string.seconds),
                "4 " + res.getString(R.string.seconds),
                "5 " + res.getString(R.string.seconds),
                "6 " + res.getString(R.string.seconds),
                "7 " + res.getString(R.string.seconds),
                "8 " + res.getString(R.string.seconds),
                "9 " + res.getString(R.string.seconds),
                "10 " + res.getString(R.string.seconds),
                "11 " + res.getString(R.string.seconds),
                "12 " + res.getString(R.string.seconds),
                "13 " + res.getString(R.string.seconds),
                "14 " + res.getString(R.string.seconds),
                "15 " + res.getString(R.string.seconds),
                "30 " + res.getString(R.string.seconds),
                "1 " + res.getString(R.string.minute),
                "5 " + res.getString(R.string.minutes),
                "1 " + res.getString(R.string.hour),
                "1 " + res.getString(R.string.day),
                "1 " + res.getString(R.string.week),
                "1 " + res.getString(R.string.month),
                "6 " + res.getString(R.string.months),
                "1 " + res.getString(R.string.year)
        };
    }

    /**
     * Short labels: the count with no space, then the first character of the same unit resource.
     * For example, entry 18 is "5" followed by the first letter of the minutes string. Entry 0 is
     * the literal "off" rather than a resource. Each unit string must be non-empty, or
     * substring(0,1) throws StringIndexOutOfBoundsException.
     */
    public static String[] getTimerTextValuesAbr(Context context){
        Resources res = context.getResources();
        return new String[] {
                "off",
                "1" + res.getString(R.string.second).substring(0,1),
                "2" + res.getString(R.string.seconds).substring(0,1),
                "3" + res.getString(R.string.seconds).substring(0,1),
                "4" + res.getString(R.string.seconds).substring(0,1),
                "5" + res.getString(R.string.seconds).substring(0,1),
                "6" + res.getString(R.string.seconds).substring(0,1),
                "7" + res.getString(R.string.seconds).substring(0,1),
                "8" + res.getString(R.string.seconds).substring(0,1),
                "9" + res.getString(R.string.seconds).substring(0,1),
                "10" + res.getString(R.string.seconds).substring(0,1),
                "11" + res.getString(R.string.seconds).substring(0,1),
                "12" + res.getString(R.string.seconds).substring(0,1),
                "13" + res.getString(R.string.seconds).substring(0,1),
                "14" + res.getString(R.string.seconds).substring(0,1),
                "15" + res.getString(R.string.seconds).substring(0,1),
                "30" + res.getString(R.string.seconds).substring(0,1),
                "1" + res.getString(R.string.minute).substring(0,1),
                "5" + res.getString(R.string.minutes).substring(0,1),
                "1" + res.getString(R.string.hour).substring(0,1),
                "1" + res.getString(R.string.day).substring(0,1),
                "1" + res.getString(R.string.week).substring(0,1),
                "1" + res.getString(R.string.month).substring(0,1),
                "6" + res.getString(R.string.months).substring(0,1),
                "1" + res.getString(R.string.year).substring(0,1)
        };
    }
}
