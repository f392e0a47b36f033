/*
 * Holds a single permission name as a string constant, grouped under a nested permission class.
 */
package velroro.com.lunarconsole;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorsarix.lorsarix.permission.C2D_MESSAGE";
    }
}
