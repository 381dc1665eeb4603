/*
 * Holds one schedule entry as string fields plus a selection flag that setCheck flips.
 * TIME_COMPARATOR sorts entries by their time string using the default-locale Collator.
 */
package com.pribevex.ensilo;

import java.text.Collator;
import java.util.Comparator;

public class SCHEDULELIST {
    public String active;
    public boolean bChk = false;
    public String content;
    public String date;
    public String dayofweek;
    public String last_notify;
    public String notify;
    public String repeat;
    public String strday;
    public String strmonth;
    public String time;
    public String type;

    /**
     * Compares time as text, not as a number; for example, "10:00" sorts before "9:00" because '1'
     * sorts before '9'.
     */
    public static final Comparator<SCHEDULELIST> TIME_COMPARATOR = new Comparator<SCHEDULELIST>() {
        public final Collator sCollator = Collator.getInstance();

        //정렬
        @Override
        public int compare(SCHEDULELIST object1, SCHEDULELIST object2) {
            return sCollator.compare(object1.time, object2.time);
        }
    };

    /**
     * Flips the flag on each call: false becomes true, and true becomes false.
     */
    public void setCheck() {
        if (bChk == true) {
            bChk = false;
        } else {
            bChk = true;
        }
    }

    public boolean getChecked() {
        return bChk;
    }
}
