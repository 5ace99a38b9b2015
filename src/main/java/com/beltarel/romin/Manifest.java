/*
 * Holds the custom C2D_MESSAGE permission name as a string constant.
 */
package com.beltarel.romin;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.romin.permission.C2D_MESSAGE";
  }
}
