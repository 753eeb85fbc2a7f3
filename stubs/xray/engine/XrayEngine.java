/*
 * Stand-in for the Xray core + tun2socks engine, a device-level native engine that no registry
 * serves. It does the part that AppVpnTunnelService relies on: it reads the JSON config, refuses
 * one that is not JSON or has no VLESS outbound with a server, and reports whether a tunnel runs.
 * It opens no device and moves no traffic.
 */
package xray.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayEngine {
  private boolean running;

  /** Starts a tunnel from an Xray JSON config; IllegalArgumentException when it is unusable. */
  public synchronized void start(String configJson) {
    if (configJson == null) {
      throw new IllegalArgumentException("No Xray config");
    }
    JSONArray outbounds;
    try {
      outbounds = new JSONObject(configJson).optJSONArray("outbounds");
    } catch (JSONException e) {
      throw new IllegalArgumentException("Xray config is not JSON", e);
    }
    for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
      JSONObject outbound = outbounds.optJSONObject(i);
      if (outbound == null || !"vless".equals(outbound.optString("protocol"))) {
        continue;
      }
      JSONObject settings = outbound.optJSONObject("settings");
      JSONArray vnext = settings == null ? null : settings.optJSONArray("vnext");
      JSONObject server = vnext == null ? null : vnext.optJSONObject(0);
      if (server != null && !server.optString("address").isEmpty() && server.optInt("port") > 0) {
        running = true;
        return;
      }
    }
    throw new IllegalArgumentException("Xray config has no VLESS outbound");
  }

  public synchronized void stop() {
    running = false;
  }

  public synchronized boolean isRunning() {
    return running;
  }
}
