/*
 * Stores TunnelConfigs keyed by their id string. Callers add, remove and fetch one config at a
 * time.
 */
package io.gardenia.android.core.di.repositories.local_storage

import org.outline.TunnelConfig

interface LocalStorageRepository {
    /**
     * Stores the config, replacing a stored one with the same id.
     */
    suspend fun addConfig(config: TunnelConfig)
    suspend fun deleteConfigById(id: String)

    /**
     * Throws NoSuchElementException when no config has this id.
     */
    suspend fun getConfigById(id: String): TunnelConfig
}
