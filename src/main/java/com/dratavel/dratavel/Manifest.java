/*
 * Holds the app's cloud-to-device message permission name as a string constant.
 */
package com.dratavel.dratavel;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.dratavel.p_example_school.permission.C2D_MESSAGE";
  }
}
