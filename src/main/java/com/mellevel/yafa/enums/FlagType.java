/*
 * Lists the reasons a flag can carry, with Other as catch-all.
 */
package com.mellevel.yafa.enums;

public enum FlagType {

    Inappropriate,
    Unrelated,
    Duplicate,
    Other

}
