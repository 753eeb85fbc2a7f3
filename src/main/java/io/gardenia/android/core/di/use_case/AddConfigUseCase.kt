/*
 * Adds a tunnel config by handing it to the local storage repository, suspending until that call
 * completes.
 */
package io.gardenia.android.core.di.use_case

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import javax.inject.Inject
import org.outline.TunnelConfig

class AddConfigUseCase @Inject constructor(
    private val localStorageRepository: LocalStorageRepository
) {
    suspend operator fun invoke(config: TunnelConfig) {
        localStorageRepository.addConfig(config)
    }
}
