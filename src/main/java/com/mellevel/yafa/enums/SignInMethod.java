/*
 * Lists the ways a user may sign in, plus an unsigned state.
 */
package com.mellevel.yafa.enums;

public enum SignInMethod {
    PhoneNumberOrEmail,
    Google,
    Unsigned
}
