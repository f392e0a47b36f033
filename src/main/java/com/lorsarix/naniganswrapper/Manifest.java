package com.lorsarix.naniganswrapper;

public final class Manifest {
  
  public static final class permission {
    /**
     * Permission for cloud to device messaging.
     */
    public static final java.lang.String C2D_MESSAGE = "com.lorsarix.lorsarix.permission.C2D_MESSAGE";
  }
}
