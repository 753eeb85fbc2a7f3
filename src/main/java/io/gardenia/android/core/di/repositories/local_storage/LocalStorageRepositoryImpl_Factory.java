/*
 * Builds LocalStorageRepositoryImpl objects for Dagger by pulling a VpnDataStore from a provider
 * each time get() is called.
 */
package io.gardenia.android.core.di.repositories.local_storage;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.utils.VpnDataStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class LocalStorageRepositoryImpl_Factory implements Factory<LocalStorageRepositoryImpl> {
  // Held unresolved, so the data store is fetched only when get() runs, not when the factory is
  // built.
  private final Provider<VpnDataStore> dataStoreProvider;

  public LocalStorageRepositoryImpl_Factory(Provider<VpnDataStore> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public LocalStorageRepositoryImpl get() {
    return newInstance(dataStoreProvider.get());
  }

  public static LocalStorageRepositoryImpl_Factory create(
      Provider<VpnDataStore> dataStoreProvider) {
    return new LocalStorageRepositoryImpl_Factory(dataStoreProvider);
  }

  // Skips the provider, so callers that already hold a data store can build the repository
  // directly.
  public static LocalStorageRepositoryImpl newInstance(VpnDataStore dataStore) {
    return new LocalStorageRepositoryImpl(dataStore);
  }
}
