/*
 * Connection-state events are published through a suspend update and observed as a Flow; the
 * current tunnel config is read and written synchronously.
 */
package io.gardenia.android.core.di.repositories.vpn

import io.gardenia.android.core.events.ConnectionStateEvent
import kotlinx.coroutines.flow.Flow
import org.outline.TunnelConfig

interface VpnRepository {
    fun getConnectionStateEventStream() : Flow<ConnectionStateEvent>
    @Throws(InterruptedException::class)
    fun getCurrentConfig(): TunnelConfig?
    fun setCurrentConfig(config: TunnelConfig) : Unit

    suspend fun updateConnectionState(state: ConnectionStateEvent) : Unit
}
