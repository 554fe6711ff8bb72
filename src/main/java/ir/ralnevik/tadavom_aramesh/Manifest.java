/*
 * Holds the package's C2D_MESSAGE permission name as a string constant.
 */
package ir.ralnevik.tadavom_aramesh;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ir.ralnevik.tadavom_aramesh.permission.C2D_MESSAGE";
    }
}
