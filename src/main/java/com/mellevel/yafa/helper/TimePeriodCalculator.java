package com.mellevel.yafa.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Turns an epoch-millisecond timestamp into a short relative label shown in Persian.
 */
public class TimePeriodCalculator
{
    /**
     * Under 24 hours gives "HH:mm" of the input time. Under 7 days gives whole days, under 30 days
     * gives weeks, then months of 30 days, then years of 360 days. Integer division truncates
     * before Math.ceil runs, so 20 days gives 2 weeks and 400 days gives 1 year.
     */
    public static String CalculatePeriod(long inputTime)
    {
        String period;
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        // A timestamp in the future makes diff negative, which falls into the clock-time branch.
        long diff = now - inputTime;
        if(TimeUnit.MILLISECONDS.toHours(diff) < 24)
        {
            c.setTime(new Date(inputTime));
            period = String.format(Locale.getDefault(), "%02d", c.get(Calendar.HOUR_OF_DAY))
                    + ":"
                    + String.format(Locale.getDefault(), "%02d", c.get(Calendar.MINUTE));
        }
        else
        {
            if(TimeUnit.MILLISECONDS.toDays(diff) < 7)
                period = TimeUnit.MILLISECONDS.toDays(diff) + " \u0631\u0648\u0632 \u0642\u0628\u0644";
            else
            {
                if(TimeUnit.MILLISECONDS.toDays(diff) < 30)
                    period = (int) Math.ceil(TimeUnit.MILLISECONDS.toDays(diff) / 7) + " \u0647\u0641\u062A\u0647 \u0642\u0628\u0644";
                else
                {
                    if((int) (TimeUnit.MILLISECONDS.toDays(diff) / 30) < 12)
                        period = (int) Math.ceil(TimeUnit.MILLISECONDS.toDays(diff) / 30) + " \u0645\u0627\u0647 \u0642\u0628\u0644";
                    else
                        period = (int) Math.ceil(TimeUnit.MILLISECONDS.toDays(diff) / 360) + " \u0633\u0627\u0644 \u0642\u0628\u0644";
                }
            }
        }
        
        return period;
    }
}
