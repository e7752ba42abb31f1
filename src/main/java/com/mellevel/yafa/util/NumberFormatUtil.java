/*
 * Converts digits between ASCII and Extended Arabic-Indic (Persian) form by copying the input into
 * a StringBuilder and replacing digits in place, so the length and all other characters are kept.
 */
package com.mellevel.yafa.util;

public class NumberFormatUtil {

    public final static char[] farsiNums = {'۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹'};

    public static CharSequence convertToPersian(CharSequence str) {
        final StringBuilder stringBuilder = new StringBuilder(str);
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch >= '0' && ch <= '9') {
                // The digit's offset from '0' indexes farsiNums, so '7' minus '0' gives index 7.
                stringBuilder.setCharAt(i, farsiNums[ch - '0']);
            }
        }
        return stringBuilder;
    }

    public static CharSequence convertToEnglish(CharSequence str) {
        final StringBuilder stringBuilder = new StringBuilder(str);
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            if (ch >= '۰' && ch <= '۹') {
                stringBuilder.setCharAt(i, Character.forDigit(ch - '۰', 10));
            }
        }
        return stringBuilder;
    }
}
