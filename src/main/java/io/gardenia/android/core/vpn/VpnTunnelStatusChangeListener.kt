/*
 * Callback that VpnTunnelBroadcastReceiver calls with each decoded tunnel status.
 */
package io.gardenia.android.core.vpn

interface VpnTunnelStatusChangeListener {
    fun onStatusChanged(status: AppVpnTunnelService.TunnelStatus)
}
