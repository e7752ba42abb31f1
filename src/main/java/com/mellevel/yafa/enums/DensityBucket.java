/*
 * Lists screen density buckets from ldpi to xxxhdpi, plus unknown.
 */
package com.mellevel.yafa.enums;

public enum DensityBucket {
    ldpi,
    mdpi,
    hdpi,
    xhdpi,
    xxhdpi,
    xxxhdpi,
    unknown
}
