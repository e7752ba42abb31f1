/*
 * A verification code goes either to a phone number or to an email.
 */
package com.mellevel.yafa.enums;

public enum VerificationType {
    PhoneNumber,
    Email
}
