/*
 * Lists named opacity levels for dark and light text styles.
 */
package com.mellevel.yafa.enums;

public enum Opacity {

    Default,
    NoOpacity,
    DarkPrimary,
    DarkSecondary,
    DarkHint,
    DarkDivider,
    LightSecondary,
    LightHint,
    LightDivider

}
