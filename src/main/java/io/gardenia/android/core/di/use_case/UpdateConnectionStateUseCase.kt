/*
 * Publishes a new connection state to the repository's event stream; because it suspends, callers
 * must invoke it from a coroutine.
 */
package io.gardenia.android.core.di.use_case

import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import io.gardenia.android.core.events.ConnectionStateEvent
import javax.inject.Inject

class UpdateConnectionStateUseCase @Inject constructor(
    private val vpnRepository: VpnRepository
) {

    suspend operator fun invoke(state: ConnectionStateEvent) {
        vpnRepository.updateConnectionState(state)
    }
}
