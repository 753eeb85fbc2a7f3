/*
 * Stand-in for the VPN library's Xray settings, which no registry serves. Written from its
 * callers: the server host and the Xray JSON config that the engine runs.
 */
package org.outline.shadowsocks;

public class XrayConfig {
  public String host;
  public String config;
}
