/*
 * Stand-in for the VPN library's tunnel description, which no registry serves. Written from its
 * callers: an id, a name, a tunnel type and an Xray config as plain fields (Gson stores it in
 * VpnDataStore), and Parcelable so that MainVpnActivity.startConnect can put it in an Intent.
 */
package org.outline;

import android.os.Parcel;
import android.os.Parcelable;

import org.outline.shadowsocks.XrayConfig;

public class TunnelConfig implements Parcelable {
  public String id;
  public String name;
  public String tunnelType;
  public XrayConfig xrayConfig;

  public TunnelConfig() {
  }

  private TunnelConfig(Parcel in) {
    id = in.readString();
    name = in.readString();
    tunnelType = in.readString();
    if (in.readInt() != 0) {
      xrayConfig = new XrayConfig();
      xrayConfig.host = in.readString();
      xrayConfig.config = in.readString();
    }
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
    dest.writeString(name);
    dest.writeString(tunnelType);
    dest.writeInt(xrayConfig == null ? 0 : 1);
    if (xrayConfig != null) {
      dest.writeString(xrayConfig.host);
      dest.writeString(xrayConfig.config);
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<TunnelConfig> CREATOR = new Creator<TunnelConfig>() {
    @Override
    public TunnelConfig createFromParcel(Parcel in) {
      return new TunnelConfig(in);
    }

    @Override
    public TunnelConfig[] newArray(int size) {
      return new TunnelConfig[size];
    }
  };
}
