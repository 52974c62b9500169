// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby;

import android.content.Context;
import com.google.android.gms.nearby.connection.ConnectionsClient;

public final class Nearby {
  private Nearby() {}

  /** Each client is one device on the stand-in radio. */
  public static ConnectionsClient getConnectionsClient(Context context) {
    // Ignores the context and makes a new client per call, unlike Play Services, whose client is
    // built on the given context.
    return new ConnectionsClient();
  }
}
