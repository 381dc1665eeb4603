/*
 * Holds the app's MAPS_RECEIVE permission name as a string constant.
 */
package com.pribevex.ensilo;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.pribevex.ensilo.permission.MAPS_RECEIVE";
    }
}
