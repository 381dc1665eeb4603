/*
 * Holds one alarm's fields as public strings and a check flag, and supplies a comparator that
 * orders alarms by their time text.
 */
package com.pribevex.ensilo;

import java.text.Collator;
import java.util.Comparator;

public class ALARMLIST {
    public String date;
    public String strmonth;
    public String strday;
    public String dayofweek;
    public String type;
    public String active;
    public String time;
    public String content;
    public String repeat;
    public String notify;
    public String last_notify;
    public String sun, mon, tue, wed, thu, fri, sat;
    public boolean bChk = false;

    /**
     * Flips bChk, so a second call undoes the first.
     */
    public void setCheck() {
        if (bChk)
            bChk = false;
        else
            bChk = true;
    }

    public boolean getChecked() {
        return bChk;
    }

    /**
     * Times are compared as locale-collated text, not parsed times, so order is chronological only
     * when every time uses one zero-padded format.
     */
    public static final Comparator<ALARMLIST> TIME_COMPARATOR = new Comparator<ALARMLIST>() {
        public final Collator sCollator = Collator.getInstance();

        @Override public int compare(ALARMLIST object1, ALARMLIST object2) {
            return sCollator.compare(object1.time, object2.time);
        }
    };


 }
