/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.mellevel.yafa;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mellevel.yafa.permission.C2D_MESSAGE";
    }
}
