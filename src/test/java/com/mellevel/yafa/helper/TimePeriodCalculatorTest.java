/*
 * Checks that a time 29 days before now gets a label starting with "4 ", so 29 days still count as
 * four weeks and not as a month.
 */
package com.mellevel.yafa.helper;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/** The relative time label of comments and notifications. */
public class TimePeriodCalculatorTest {

    @Test
    public void fourWeeksAgoReadsAsWeeksUntilAMonthHasPassed() {
        String label = TimePeriodCalculator.CalculatePeriod(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29));
        assertTrue(label, label.startsWith("4 "));
    }
}
