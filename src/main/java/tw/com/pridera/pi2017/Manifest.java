package tw.com.pridera.pi2017;

public final class Manifest
{
  /**
   * Holds the same permission value as the copy in net.zalvovan.sdk. Keep the two identical.
   */
  public static final class permission
  {
    public static final String C2D_MESSAGE = "tw.com.pridera.pi2017.permission.C2D_MESSAGE";
  }
}
