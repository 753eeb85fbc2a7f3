/*
 * A closed set of main events: two carry a tunnel config, one of them nullable; one wraps a
 * connection state; two have no payload.
 */
package io.gardenia.android.core.events

import org.outline.TunnelConfig

sealed class MainEvent {
    data object GetCurrentConfigAndStartConnection : MainEvent()
    data class StartConnectionWithConfig(val config: TunnelConfig) : MainEvent()
    data class UpdateVpnConnectionState(val connectionState: ConnectionStateEvent) : MainEvent()
    data object GetLastConfigToCheckStatus : MainEvent()

    data class CheckLastTunnelStatus(val config: TunnelConfig?) : MainEvent()

}
