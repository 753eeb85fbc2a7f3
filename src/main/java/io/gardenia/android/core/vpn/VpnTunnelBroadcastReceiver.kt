/*
 * Maps the name in STATUS_EXTRA back to a TunnelStatus by exact enum-name match and passes it to
 * the listener given at construction.
 */
package io.gardenia.android.core.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Turns AppVpnTunnelService's status broadcast into a listener call.
 */
class VpnTunnelBroadcastReceiver(
    private val listener: VpnTunnelStatusChangeListener
) : BroadcastReceiver() {

    /**
     * The action is not checked here; whatever the registering filter lets through is treated as a
     * status change.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val name = intent.getStringExtra(AppVpnTunnelService.STATUS_EXTRA)
        // A missing or unknown status arrives as INVALID.
        val status = AppVpnTunnelService.TunnelStatus.entries.firstOrNull { it.name == name }
            ?: AppVpnTunnelService.TunnelStatus.INVALID
        listener.onStatusChanged(status)
    }
}
