// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

/**
 * This class lacks the real class's payload id and its IN_PROGRESS, SUCCESS or FAILURE status.
 */
public final class PayloadTransferUpdate {
  private final long bytesTransferred;
  private final long totalBytes;

  PayloadTransferUpdate(long bytesTransferred, long totalBytes) {
    this.bytesTransferred = bytesTransferred;
    this.totalBytes = totalBytes;
  }

  public long getBytesTransferred() { return bytesTransferred; }

  public long getTotalBytes() { return totalBytes; }
}
