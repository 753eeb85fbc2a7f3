/*
 * Lets AppVpnTunnelService fill its VpnDataStore by casting the application to this interface.
 */
package io.gardenia.android.core

import io.gardenia.android.core.vpn.AppVpnTunnelService

/**
 * Implemented by the Application, so that the VPN service can get its members injected.
 */
interface AppProvider {
    fun inject(service: AppVpnTunnelService)
}
