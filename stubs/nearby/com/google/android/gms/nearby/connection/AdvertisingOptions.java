// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public final class AdvertisingOptions {
  private AdvertisingOptions() {}

  public static final class Builder {
    /**
     * Drops the strategy, whereas in Play Services the built options keep it.
     */
    public Builder setStrategy(Strategy strategy) { return this; }

    public AdvertisingOptions build() { return new AdvertisingOptions(); }
  }
}
