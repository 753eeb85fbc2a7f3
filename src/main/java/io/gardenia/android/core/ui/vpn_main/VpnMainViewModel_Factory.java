/*
 * Assembles VpnMainViewModel for Dagger from four dependencies: three use cases and a
 * VpnDataStore, each held behind its own provider. When get() runs, all four providers are queried
 * and their results are passed to the constructor, so one get() call yields one new view model.
 * The public constructor and create() only store the providers, and nothing is resolved until
 * get().
 */
package io.gardenia.android.core.ui.vpn_main;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.use_case.AddConfigUseCase;
import io.gardenia.android.core.di.use_case.GetConfigByIdUseCase;
import io.gardenia.android.core.di.use_case.GetConnectionStateStreamUseCase;
import io.gardenia.android.core.utils.VpnDataStore;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VpnMainViewModel_Factory implements Factory<VpnMainViewModel> {
  private final Provider<GetConnectionStateStreamUseCase> getConnectionStateStreamUseCaseProvider;

  private final Provider<AddConfigUseCase> addConfigUseCaseProvider;

  private final Provider<GetConfigByIdUseCase> getConfigByIdUseCaseProvider;

  // The only dependency here that is not a use case; it is handed to the view model as it is.
  private final Provider<VpnDataStore> dataStoreProvider;

  public VpnMainViewModel_Factory(
      Provider<GetConnectionStateStreamUseCase> getConnectionStateStreamUseCaseProvider,
      Provider<AddConfigUseCase> addConfigUseCaseProvider,
      Provider<GetConfigByIdUseCase> getConfigByIdUseCaseProvider,
      Provider<VpnDataStore> dataStoreProvider) {
    this.getConnectionStateStreamUseCaseProvider = getConnectionStateStreamUseCaseProvider;
    this.addConfigUseCaseProvider = addConfigUseCaseProvider;
    this.getConfigByIdUseCaseProvider = getConfigByIdUseCaseProvider;
    this.dataStoreProvider = dataStoreProvider;
  }

  @Override
  public VpnMainViewModel get() {
    // Java evaluates the arguments left to right, so the providers are called in
    // constructor-parameter order: connection stream, then add config, then get config by id, then
    // data store.
    return newInstance(getConnectionStateStreamUseCaseProvider.get(), addConfigUseCaseProvider.get(), getConfigByIdUseCaseProvider.get(), dataStoreProvider.get());
  }

  public static VpnMainViewModel_Factory create(
      Provider<GetConnectionStateStreamUseCase> getConnectionStateStreamUseCaseProvider,
      Provider<AddConfigUseCase> addConfigUseCaseProvider,
      Provider<GetConfigByIdUseCase> getConfigByIdUseCaseProvider,
      Provider<VpnDataStore> dataStoreProvider) {
    return new VpnMainViewModel_Factory(getConnectionStateStreamUseCaseProvider, addConfigUseCaseProvider, getConfigByIdUseCaseProvider, dataStoreProvider);
  }

  // The parameter order must match the VpnMainViewModel constructor. All four types differ, so a
  // mismatch fails to compile instead of wiring the wrong dependency.
  public static VpnMainViewModel newInstance(
      GetConnectionStateStreamUseCase getConnectionStateStreamUseCase,
      AddConfigUseCase addConfigUseCase, GetConfigByIdUseCase getConfigByIdUseCase,
      VpnDataStore dataStore) {
    return new VpnMainViewModel(getConnectionStateStreamUseCase, addConfigUseCase, getConfigByIdUseCase, dataStore);
  }
}
