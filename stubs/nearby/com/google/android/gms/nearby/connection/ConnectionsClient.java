// Stand-in for Google Play Services Nearby Connections (play-services-nearby is not served).
// The radio is a device, so this connects the clients of one process as if they were phones in
// range: a discoverer finds each advertiser of the same service id and loses it when it stops; a
// connection request reaches both sides' lifecycle callback with the same random authentication
// token; the connection opens (STATUS_OK) once both accept and is rejected when either rejects;
// byte payloads reach the other side's PayloadCallback after its transfer updates; a disconnect
// reaches the other side's onDisconnected. Everything runs in order on one "radio" thread, as the
// real callbacks all come on one thread.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A class with a public constructor here; the real ConnectionsClient is an interface obtained from
 * Nearby.getConnectionsClient(context).
 */
public final class ConnectionsClient {
  private static final ExecutorService RADIO = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "nearby-stand-in-radio");
    t.setDaemon(true);
    return t;
  });
  // Touched on the radio thread only.
  private static final List<ConnectionsClient> IN_RANGE = new ArrayList<>();
  private static int nextEndpoint = 1;

  private final String endpointId;
  private String advertisedName;
  private String advertisedService;
  private ConnectionLifecycleCallback advertisingCallback;
  private String discoveredService;
  private EndpointDiscoveryCallback discoveryCallback;
  private final Map<String, Link> links = new HashMap<>();

  /** One side of a connection, keyed by the other side's endpoint id. */
  private static final class Link {
    final ConnectionsClient remote;
    final ConnectionLifecycleCallback lifecycle;
    PayloadCallback payloads;
    boolean connected;

    Link(ConnectionsClient remote, ConnectionLifecycleCallback lifecycle) {
      this.remote = remote;
      this.lifecycle = lifecycle;
    }
  }

  public ConnectionsClient() {
    synchronized (IN_RANGE) {
      endpointId = String.format("EP%02d", nextEndpoint++);
    }
  }

  /**
   * The options are ignored, and a second call replaces the first advertisement, where the real
   * client fails with STATUS_ALREADY_ADVERTISING.
   */
  public Task<Void> startAdvertising(String name, String serviceId, ConnectionLifecycleCallback callback,
      AdvertisingOptions options) {
    return onRadio(() -> {
      advertisedName = name;
      advertisedService = serviceId;
      advertisingCallback = callback;
      if (!IN_RANGE.contains(this)) IN_RANGE.add(this);
      for (ConnectionsClient c : IN_RANGE) {
        if (c != this && serviceId.equals(c.discoveredService)) {
          c.discoveryCallback.onEndpointFound(endpointId, new DiscoveredEndpointInfo(name));
        }
      }
    });
  }

  public void stopAdvertising() {
    onRadio(() -> {
      if (advertisedService == null) return;
      for (ConnectionsClient c : IN_RANGE) {
        if (c != this && advertisedService.equals(c.discoveredService)) c.discoveryCallback.onEndpointLost(endpointId);
      }
      advertisedService = null;
      advertisingCallback = null;
    });
  }

  /**
   * The options are ignored, and a repeat call replaces the discovery, where the real client fails
   * with STATUS_ALREADY_DISCOVERING.
   */
  public Task<Void> startDiscovery(String serviceId, EndpointDiscoveryCallback callback, DiscoveryOptions options) {
    return onRadio(() -> {
      discoveredService = serviceId;
      discoveryCallback = callback;
      if (!IN_RANGE.contains(this)) IN_RANGE.add(this);
      for (ConnectionsClient c : IN_RANGE) {
        if (c != this && serviceId.equals(c.advertisedService)) {
          callback.onEndpointFound(c.endpointId, new DiscoveredEndpointInfo(c.advertisedName));
        }
      }
    });
  }

  public void stopDiscovery() {
    onRadio(() -> {
      discoveredService = null;
      discoveryCallback = null;
    });
  }

  public Task<Void> requestConnection(String name, String endpointId, ConnectionLifecycleCallback callback) {
    return onRadio(() -> {
      ConnectionsClient advertiser = null;
      for (ConnectionsClient c : IN_RANGE) {
        if (c.endpointId.equals(endpointId) && c.advertisedService != null) advertiser = c;
      }
      // An unknown endpoint fails the task with IllegalStateException, while the real client fails
      // it with an ApiException that carries a status code.
      if (advertiser == null) throw new IllegalStateException("Endpoint " + endpointId + " is not in range");
      byte[] token = new byte[16];
      new SecureRandom().nextBytes(token);
      links.put(endpointId, new Link(advertiser, callback));
      advertiser.links.put(this.endpointId, new Link(this, advertiser.advertisingCallback));
      callback.onConnectionInitiated(endpointId, new ConnectionInfo(advertiser.advertisedName, token.clone()));
      advertiser.advertisingCallback.onConnectionInitiated(this.endpointId, new ConnectionInfo(name, token.clone()));
    });
  }

  public Task<Void> acceptConnection(String endpointId, PayloadCallback callback) {
    return onRadio(() -> {
      Link link = pendingLink(endpointId);
      link.payloads = callback;
      Link back = link.remote.links.get(this.endpointId);
      if (back == null || back.payloads == null) return;
      link.connected = true;
      back.connected = true;
      link.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK)));
      back.lifecycle.onConnectionResult(this.endpointId, new ConnectionResolution(new Status(ConnectionsStatusCodes.STATUS_OK)));
    });
  }

  public Task<Void> rejectConnection(String endpointId) {
    return onRadio(() -> {
      Link link = pendingLink(endpointId);
      links.remove(endpointId);
      Link back = link.remote.links.remove(this.endpointId);
      Status rejected = new Status(ConnectionsStatusCodes.STATUS_CONNECTION_REJECTED);
      link.lifecycle.onConnectionResult(endpointId, new ConnectionResolution(rejected));
      if (back != null) back.lifecycle.onConnectionResult(this.endpointId, new ConnectionResolution(rejected));
    });
  }

  public Task<Void> sendPayload(String endpointId, Payload payload) {
    return onRadio(() -> {
      Link link = links.get(endpointId);
      // Failures are IllegalStateException rather than ApiException, and no size check is made,
      // while the real client rejects byte payloads over MAX_BYTES_DATA_SIZE.
      if (link == null || !link.connected) throw new IllegalStateException("Not connected to " + endpointId);
      Link back = link.remote.links.get(this.endpointId);
      long total = payload.asBytes().length;
      for (long done : new long[] {total / 2, total}) {
        back.payloads.onPayloadTransferUpdate(this.endpointId, new PayloadTransferUpdate(done, total));
        link.payloads.onPayloadTransferUpdate(endpointId, new PayloadTransferUpdate(done, total));
      }
      back.payloads.onPayloadReceived(this.endpointId, Payload.fromBytes(payload.asBytes().clone()));
    });
  }

  public void disconnectFromEndpoint(String endpointId) {
    onRadio(() -> disconnect(endpointId));
  }

  public void stopAllEndpoints() {
    stopAdvertising();
    stopDiscovery();
    onRadio(() -> {
      for (String id : new ArrayList<>(links.keySet())) disconnect(id);
      IN_RANGE.remove(this);
    });
  }

  private void disconnect(String endpointId) {
    Link link = links.remove(endpointId);
    if (link == null) return;
    Link back = link.remote.links.remove(this.endpointId);
    if (back != null) back.lifecycle.onDisconnected(this.endpointId);
  }

  private Link pendingLink(String endpointId) {
    Link link = links.get(endpointId);
    if (link == null) throw new IllegalStateException("No connection with " + endpointId);
    return link;
  }

  private static Task<Void> onRadio(Runnable work) {
    TaskCompletionSource<Void> result = new TaskCompletionSource<>();
    RADIO.execute(() -> {
      try {
        work.run();
        result.setResult(null);
      } catch (RuntimeException e) {
        result.setException(e);
      }
    });
    return result.getTask();
  }
}
