// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public final class DiscoveredEndpointInfo {
  private final String endpointName;

  DiscoveredEndpointInfo(String endpointName) { this.endpointName = endpointName; }

  /**
   * The real class also has getServiceId, but only the name is kept here.
   */
  public String getEndpointName() { return endpointName; }
}
