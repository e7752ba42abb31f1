/*
 * Two hint opacity levels, a normal one and a softer one.
 */
package com.mellevel.yafa.enums;

public enum HintOpacity {

    NormalHint,
    SoftHint

}
