/*
 * Declares a custom permission name string under Manifest.permission.
 */
package com.drasano.idepstech;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE= "com.tortenia.BTCamera.permission.JPUSH_MESSAGE";
    }
}
