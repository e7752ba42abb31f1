/*
 * Names the typefaces available: Roboto and five IRANSansMobile weights.
 */
package com.mellevel.yafa.enums;

public enum Font {

    Roboto,
    IRANSansMobile,
    IRANSansMobile_Light,
    IRANSansMobile_UltraLight,
    IRANSansMobile_Medium,
    IRANSansMobile_Bold

}
