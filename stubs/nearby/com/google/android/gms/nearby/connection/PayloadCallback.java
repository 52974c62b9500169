// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

public abstract class PayloadCallback {
  public abstract void onPayloadReceived(String endpointId, Payload payload);
  public abstract void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update);
}
