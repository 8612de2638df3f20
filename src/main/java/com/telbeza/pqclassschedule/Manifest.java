/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.telbeza.pqclassschedule;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.telbeza.pqclassschedule.permission.C2D_MESSAGE";
    }
}
