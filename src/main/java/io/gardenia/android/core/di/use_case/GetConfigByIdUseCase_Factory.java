/*
 * Builds GetConfigByIdUseCase objects for Dagger from a LocalStorageRepository obtained through a
 * provider.
 */
package io.gardenia.android.core.di.use_case;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GetConfigByIdUseCase_Factory implements Factory<GetConfigByIdUseCase> {
  // Stored as a provider so the repository is resolved lazily, at get() time rather than when the
  // factory is created.
  private final Provider<LocalStorageRepository> localStorageRepositoryProvider;

  public GetConfigByIdUseCase_Factory(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    this.localStorageRepositoryProvider = localStorageRepositoryProvider;
  }

  @Override
  public GetConfigByIdUseCase get() {
    // Nothing is cached here: every call yields a new use case.
    return newInstance(localStorageRepositoryProvider.get());
  }

  public static GetConfigByIdUseCase_Factory create(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    return new GetConfigByIdUseCase_Factory(localStorageRepositoryProvider);
  }

  // The static path that get() delegates to after resolving the repository.
  public static GetConfigByIdUseCase newInstance(LocalStorageRepository localStorageRepository) {
    return new GetConfigByIdUseCase(localStorageRepository);
  }
}
