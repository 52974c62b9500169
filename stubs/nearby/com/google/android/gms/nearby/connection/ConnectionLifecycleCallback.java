// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public abstract class ConnectionLifecycleCallback {
  public abstract void onConnectionInitiated(String endpointId, ConnectionInfo info);
  public abstract void onConnectionResult(String endpointId, ConnectionResolution result);
  public abstract void onDisconnected(String endpointId);
}
