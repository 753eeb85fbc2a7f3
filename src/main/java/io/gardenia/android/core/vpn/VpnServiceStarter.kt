/*
 * Ignores every broadcast except boot completion and then starts AppVpnTunnelService with
 * AUTOSTART_EXTRA set to true. That extra is what makes restoreOnAutostart act, and the service
 * still does nothing when no tunnel is saved or one already runs.
 */
package io.gardenia.android.core.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * After boot, starts the VPN service so that it brings the saved tunnel back.
 */
class VpnServiceStarter : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        context.startService(
            Intent(context, AppVpnTunnelService::class.java)
                .putExtra(AppVpnTunnelService.AUTOSTART_EXTRA, true)
        )
    }
}
