/*
 * Builds MainActivityVpnViewModel instances for Dagger. Each get() asks the two providers for an
 * UpdateConnectionStateUseCase and a VpnDataStore and passes them to the constructor. create()
 * wraps the providers into a factory, while newInstance() is the static path that takes
 * dependencies that are already resolved.
 */
package io.gardenia.android.core;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.use_case.UpdateConnectionStateUseCase;
import io.gardenia.android.core.utils.VpnDataStore;

public final class MainActivityVpnViewModel_Factory implements Factory<MainActivityVpnViewModel> {
  private final Provider<UpdateConnectionStateUseCase> updateConnectionStateUseCaseProvider;

  private final Provider<VpnDataStore> dataStoreProvider;

  public MainActivityVpnViewModel_Factory(
      Provider<UpdateConnectionStateUseCase> updateConnectionStateUseCaseProvider,
      Provider<VpnDataStore> dataStoreProvider) {
    this.updateConnectionStateUseCaseProvider = updateConnectionStateUseCaseProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public MainActivityVpnViewModel get() {
    // The providers are asked again on every call, so a new view model is made each time; the data
    // store is shared only because the component wraps its provider in DoubleCheck.
    return newInstance(updateConnectionStateUseCaseProvider.get(), dataStoreProvider.get());
  }

  public static MainActivityVpnViewModel_Factory create(
      Provider<UpdateConnectionStateUseCase> updateConnectionStateUseCaseProvider,
      Provider<VpnDataStore> dataStoreProvider) {
    return new MainActivityVpnViewModel_Factory(updateConnectionStateUseCaseProvider, dataStoreProvider);
  }

  public static MainActivityVpnViewModel newInstance(
      UpdateConnectionStateUseCase updateConnectionStateUseCase, VpnDataStore dataStore) {
    return new MainActivityVpnViewModel(updateConnectionStateUseCase, dataStore);
  }
}
