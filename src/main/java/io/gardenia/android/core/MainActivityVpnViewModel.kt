/*
 * Serves the main VPN screen. handleEvent turns each MainEvent into a coroutine on viewModelScope
 * and answers through liveEvent. Two events read the current config from VpnDataStore, cache it in
 * currentConfig, and then emit either a start request or a status-check request. Connection-state
 * updates go to UpdateConnectionStateUseCase. loadTunnel reads the tunnel the service saved,
 * synchronously.
 */
package io.gardenia.android.core

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.gardenia.android.core.di.use_case.UpdateConnectionStateUseCase
import io.gardenia.android.core.events.MainEvent
import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.outline.TunnelConfig

class MainActivityVpnViewModel @Inject constructor(
    private val updateConnectionStateUseCase: UpdateConnectionStateUseCase,
    private val dataStore: VpnDataStore,
) : ViewModel() {

    /**
     * No replay or buffer: an event emitted while the activity does not collect is dropped.
     */
    private val _liveEvent = MutableSharedFlow<MainEvent>()
    val liveEvent: SharedFlow<MainEvent> = _liveEvent.asSharedFlow()

    /**
     * The current config as last read from the data store.
     */
    var currentConfig: TunnelConfig? = null
        private set

    /**
     * Every event starts its own coroutine. Events other than the three handled ones are dropped
     * without a reply.
     */
    fun handleEvent(event: MainEvent) {
        when (event) {
            // With no current config there is nothing to start, and no event is sent.
            is MainEvent.GetCurrentConfigAndStartConnection -> viewModelScope.launch {
                val config = readCurrentConfig() ?: return@launch
                _liveEvent.emit(MainEvent.StartConnectionWithConfig(config))
            }

            is MainEvent.GetLastConfigToCheckStatus -> viewModelScope.launch {
                // Unlike the start path, this one emits even when no config is stored, so the
                // collector must accept a null config.
                _liveEvent.emit(MainEvent.CheckLastTunnelStatus(readCurrentConfig()))
            }

            is MainEvent.UpdateVpnConnectionState -> viewModelScope.launch {
                updateConnectionStateUseCase(event.connectionState)
            }

            else -> {}
        }
    }

    /**
     * The tunnel the VPN service saved last, or null. Blocks until the data store read finishes.
     */
    @Throws(InterruptedException::class)
    fun loadTunnel(): JSONObject? = runBlocking { dataStore.load() }

    /**
     * currentConfig is overwritten on every read, including with null when nothing is stored, so
     * it reflects the latest read and not the last non-null config.
     */
    private suspend fun readCurrentConfig(): TunnelConfig? =
        dataStore.getCurrentConfig().also { currentConfig = it }
}
