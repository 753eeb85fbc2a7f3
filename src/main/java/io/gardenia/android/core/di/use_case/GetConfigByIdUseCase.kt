/*
 * Looks up a stored tunnel config by id through local storage; the return type promises a non-null
 * config to callers.
 */
package io.gardenia.android.core.di.use_case

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import javax.inject.Inject
import org.outline.TunnelConfig

class GetConfigByIdUseCase @Inject constructor(
    private val localStorageRepository: LocalStorageRepository
) {

    suspend operator fun invoke(id: String) : TunnelConfig {
        return localStorageRepository.getConfigById(id)
    }
}
