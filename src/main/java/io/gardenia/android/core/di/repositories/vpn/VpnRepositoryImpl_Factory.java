/*
 * Supplies VpnRepositoryImpl instances to Dagger, resolving the VpnDataStore dependency from its
 * provider on every get() call.
 */
package io.gardenia.android.core.di.repositories.vpn;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.utils.VpnDataStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VpnRepositoryImpl_Factory implements Factory<VpnRepositoryImpl> {
  private final Provider<VpnDataStore> dataStoreProvider;

  public VpnRepositoryImpl_Factory(Provider<VpnDataStore> dataStoreProvider) {
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public VpnRepositoryImpl get() {
    // Each call constructs a new repository; whether the data store is shared depends on what the
    // provider returns.
    return newInstance(dataStoreProvider.get());
  }

  public static VpnRepositoryImpl_Factory create(Provider<VpnDataStore> dataStoreProvider) {
    return new VpnRepositoryImpl_Factory(dataStoreProvider);
  }

  // The direct construction path that get() uses once the dependency is resolved.
  public static VpnRepositoryImpl newInstance(VpnDataStore dataStore) {
    return new VpnRepositoryImpl(dataStore);
  }
}
