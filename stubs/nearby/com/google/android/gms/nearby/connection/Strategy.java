// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public final class Strategy {
  /**
   * Only point-to-point is offered; the real class also has P2P_CLUSTER and P2P_STAR.
   */
  public static final Strategy P2P_POINT_TO_POINT = new Strategy();

  private Strategy() {}
}
