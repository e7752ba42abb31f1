/*
 * Lists screen size buckets from small to xlarge, plus unknown.
 */
package com.mellevel.yafa.enums;

public enum ScreenSizeBucket {

    small,
    normal,
    large,
    xlarge,
    unknown

}
