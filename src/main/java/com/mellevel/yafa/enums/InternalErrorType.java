/*
 * Lists internal error kinds, with an unknown error as the fallback.
 */
package com.mellevel.yafa.enums;

public enum InternalErrorType {
    UnknownInternalError,
    MarketNotInstalled,
    InvalidUsername
}
