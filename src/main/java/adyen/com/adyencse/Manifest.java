/*
 * Exposes one permission-name string constant through a nested permission class.
 */
package adyen.com.adyencse;

public final class Manifest
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.lorsarix.lorsarix.permission.C2D_MESSAGE";
    }
}
