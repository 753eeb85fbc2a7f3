/*
 * Defines the set of events a VPN main screen can receive: startup actions, connecting with a
 * tunnel config, or trying a key string.
 */
package io.gardenia.android.core.events

import org.outline.TunnelConfig

sealed class VpnMainEvent {
    data object StartActions : VpnMainEvent()
    data class ConnectVpn(val config: TunnelConfig) : VpnMainEvent()
    data class TryConnectVpn(val key: String) : VpnMainEvent()
}
