/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package fc.manager;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "fc.manager.permission.C2D_MESSAGE";
    }
}
