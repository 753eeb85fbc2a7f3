/*
 * Deletes the stored tunnel config with the given id by passing it straight to the local storage
 * repository.
 */
package io.gardenia.android.core.di.use_case

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import javax.inject.Inject

class DeleteConfigByIdUseCase @Inject constructor(
    private val localStorageRepository: LocalStorageRepository
) {

    suspend operator fun invoke(id: String) {
        localStorageRepository.deleteConfigById(id)
    }
}
