/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package hu.renrivik.westend;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="hu.renrivik.westend.permission.C2D_MESSAGE";
    }
}
