/*
 * Holds the custom permission name the app defines for JPush message broadcasts.
 */
package com.sq.byzjandroid;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.sq.byzjandroid.permission.JPUSH_MESSAGE";
  }
}
