/*
 * Each operation reads the whole config list from VpnDataStore, edits it in memory and, when
 * something changed, writes the whole list back.
 */
package io.gardenia.android.core.di.repositories.local_storage

import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Inject
import org.outline.TunnelConfig

/**
 * Keeps the configs as one list in VpnDataStore, at most one per id.
 */
class LocalStorageRepositoryImpl @Inject constructor(
    private val dataStore: VpnDataStore
) : LocalStorageRepository {

    override suspend fun addConfig(config: TunnelConfig) {
        // When no list is stored yet, the first config starts a new one.
        val configs = dataStore.getConfigs() ?: arrayListOf()
        // Dropping any same-id entry keeps ids unique, and the replacement moves to the end. For
        // example, adding a new A to [A, B] gives [B, A].
        configs.removeAll { it.id == config.id }
        configs.add(config)
        dataStore.setConfigs(configs)
    }

    override suspend fun deleteConfigById(id: String) {
        // With no stored list there is nothing to delete and no write happens.
        val configs = dataStore.getConfigs() ?: return
        // The list is written back only when at least one entry was removed.
        if (configs.removeAll { it.id == id }) {
            dataStore.setConfigs(configs)
        }
    }

    override suspend fun getConfigById(id: String): TunnelConfig {
        // firstOrNull is enough because addConfig keeps at most one config per id.
        return dataStore.getConfigs()?.firstOrNull { it.id == id }
            ?: throw NoSuchElementException("No tunnel config with id $id")
    }
}
