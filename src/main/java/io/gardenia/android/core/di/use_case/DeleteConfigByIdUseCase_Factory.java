/*
 * Supplies DeleteConfigByIdUseCase instances to Dagger; each get() asks the stored provider for a
 * LocalStorageRepository and hands it to the use case's constructor.
 */
package io.gardenia.android.core.di.use_case;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class DeleteConfigByIdUseCase_Factory implements Factory<DeleteConfigByIdUseCase> {
  // Depends on the repository interface rather than a concrete class, so the binding chosen
  // elsewhere in the graph decides the implementation.
  private final Provider<LocalStorageRepository> localStorageRepositoryProvider;

  public DeleteConfigByIdUseCase_Factory(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    this.localStorageRepositoryProvider = localStorageRepositoryProvider;
  }

  @Override
  public DeleteConfigByIdUseCase get() {
    return newInstance(localStorageRepositoryProvider.get());
  }

  public static DeleteConfigByIdUseCase_Factory create(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    return new DeleteConfigByIdUseCase_Factory(localStorageRepositoryProvider);
  }

  // Lets callers build the use case from a repository they already hold, without a provider.
  public static DeleteConfigByIdUseCase newInstance(
      LocalStorageRepository localStorageRepository) {
    return new DeleteConfigByIdUseCase(localStorageRepository);
  }
}
