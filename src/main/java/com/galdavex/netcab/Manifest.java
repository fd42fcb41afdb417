/*
 * Holds the app's custom Android permission names as string constants, each scoped under the
 * application package.
 */
package com.galdavex.netcab;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.galdavex.maxitaxizrenjanin.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE="com.galdavex.maxitaxizrenjanin.permission.MAPS_RECEIVE";
  }
}
