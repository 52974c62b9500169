// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public final class ConnectionInfo {
  private final String endpointName;
  private final byte[] rawAuthenticationToken;

  ConnectionInfo(String endpointName, byte[] rawAuthenticationToken) {
    this.endpointName = endpointName;
    this.rawAuthenticationToken = rawAuthenticationToken;
  }

  public String getEndpointName() { return endpointName; }

  public byte[] getRawAuthenticationToken() { return rawAuthenticationToken; }
}
