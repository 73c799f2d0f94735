/*
 * Declares the C2D_MESSAGE permission name as a constant in a nested permission class.
 */
package net.zalvovan.sdk;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "tw.com.pridera.pi2017.permission.C2D_MESSAGE";
  }
}
