/*
 * Hands the repository's connection-state flow to callers; the call itself does not suspend, so
 * nothing is collected until a caller collects the returned flow.
 */
package io.gardenia.android.core.di.use_case

import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import io.gardenia.android.core.events.ConnectionStateEvent
import javax.inject.Inject
import kotlinx.coroutines.flow.Flow

class GetConnectionStateStreamUseCase @Inject constructor(
    private val vpnRepository: VpnRepository
) {
    operator fun invoke(): Flow<ConnectionStateEvent> {
        return vpnRepository.getConnectionStateEventStream()
    }

}
