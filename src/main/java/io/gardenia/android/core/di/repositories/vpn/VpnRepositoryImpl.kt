/*
 * Connection states pass through an in-memory shared flow, while config reads and writes go to the
 * injected data store and block the caller until each finishes.
 */
package io.gardenia.android.core.di.repositories.vpn

import io.gardenia.android.core.events.ConnectionStateEvent
import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import org.outline.TunnelConfig

private const val EVENT_STREAM_BUFFER = 100

class VpnRepositoryImpl @Inject constructor(
    private val dataStore: VpnDataStore
): VpnRepository {

    /**
     * With no replay, a collector sees only states emitted after it subscribes; the extra buffer
     * lets emit return at once while up to 100 undelivered states wait for slow collectors.
     */
    private val eventStream = MutableSharedFlow<ConnectionStateEvent>(
        replay = 0,
        extraBufferCapacity = EVENT_STREAM_BUFFER
    )

    override fun getConnectionStateEventStream(): Flow<ConnectionStateEvent> {
        return eventStream
    }

    override suspend fun updateConnectionState(state: ConnectionStateEvent) {
        eventStream.emit(state)
    }

    @Throws(InterruptedException::class)
    override fun getCurrentConfig(): TunnelConfig? {
        // runBlocking holds the calling thread until the data store answers.
        return runBlocking {
            dataStore.getCurrentConfig()
        }
    }

    override fun setCurrentConfig(config: TunnelConfig) {
        runBlocking {
            dataStore.setCurrentConfig(config)
        }
    }


}
