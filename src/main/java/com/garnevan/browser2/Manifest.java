/*
 * Holds the app-specific cloud messaging permission name as a constant.
 */
package com.garnevan.browser2;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.garnevan.browser2.permission.C2D_MESSAGE";
    }
}
