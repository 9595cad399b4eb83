/*
 * Exposes the app's JPush message permission name as a string constant.
 */
package com.lorrolix.master;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.lorrolix.master.permission.JPUSH_MESSAGE";
  }
}
