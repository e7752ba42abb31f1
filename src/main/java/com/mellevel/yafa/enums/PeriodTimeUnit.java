/*
 * Time units for periods, ordered from seconds up to a year.
 */
package com.mellevel.yafa.enums;

public enum PeriodTimeUnit {

    Seconds,
    Minutes,
    Hours,
    Days,
    Weeks,
    Month,
    Year

}
