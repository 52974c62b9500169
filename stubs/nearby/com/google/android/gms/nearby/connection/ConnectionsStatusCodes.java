// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {
  private ConnectionsStatusCodes() {}

  /**
   * Only these two of the real class's status codes are defined.
   */
  public static final int STATUS_OK = CommonStatusCodes.SUCCESS;
  public static final int STATUS_CONNECTION_REJECTED = 8004;
}
