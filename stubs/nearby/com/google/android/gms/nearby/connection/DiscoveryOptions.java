// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public final class DiscoveryOptions {
  private DiscoveryOptions() {}

  public static final class Builder {
    /**
     * The strategy is dropped, while the real builder keeps it.
     */
    public Builder setStrategy(Strategy strategy) { return this; }

    public DiscoveryOptions build() { return new DiscoveryOptions(); }
  }
}
