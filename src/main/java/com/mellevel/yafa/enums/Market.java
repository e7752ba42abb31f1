/*
 * Enumerates three app store markets as plain named constants.
 */
package com.mellevel.yafa.enums;

public enum Market {
    CafeBazaar, Myket, GooglePlay
}
