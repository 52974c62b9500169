// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served): see ConnectionsClient.
package com.google.android.gms.nearby.connection;

/** Byte payloads only: the one kind the app sends. */
public final class Payload {
  public @interface Type {
    int BYTES = 1;
  }

  private final byte[] bytes;

  private Payload(byte[] bytes) { this.bytes = bytes; }

  /**
   * The real fromBytes also gives each payload a random id (getId), but none is assigned here.
   */
  public static Payload fromBytes(byte[] bytes) { return new Payload(bytes); }

  public int getType() { return Type.BYTES; }

  public byte[] asBytes() { return bytes; }
}
