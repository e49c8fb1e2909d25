/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.mellelia.utapri.shininglive;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.mellelia.utapri.shininglive.permission.C2D_MESSAGE";
    }
}
