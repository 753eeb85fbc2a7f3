/*
 * Stand-in for the VPN library's tunnel service interface, which no registry serves. Written from
 * its callers (MainVpnActivity, SubscriptionVpnConnector, AppVpnTunnelService): the three calls
 * they make, and a Stub that AppVpnTunnelService returns from onBind. The service runs in the
 * app's own process, so the Stub hands out the local object and marshals nothing.
 */
package org.outline;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IVpnTunnelService extends IInterface {
  /** Starts the tunnel that config describes; false when the engine refuses it. */
  boolean startTunnel(TunnelConfig config);

  /** Stops the running tunnel with this id, or whichever runs for "". */
  void stopTunnel(String tunnelId);

  boolean isTunnelActive(String tunnelId);

  abstract class Stub extends Binder implements IVpnTunnelService {
    private static final String DESCRIPTOR = "org.outline.IVpnTunnelService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    /** The interface behind a binder from onServiceConnected; null for a null binder. */
    public static IVpnTunnelService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      if (local instanceof IVpnTunnelService) {
        return (IVpnTunnelService) local;
      }
      // In this stub, a binder from another process throws here. AIDL-generated code would instead
      // wrap such a binder in a Proxy.
      throw new IllegalArgumentException("Not a binder of this process's IVpnTunnelService");
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
