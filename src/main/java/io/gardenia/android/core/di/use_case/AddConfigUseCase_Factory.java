/*
 * Creates AddConfigUseCase objects for Dagger, passing in the LocalStorageRepository that its
 * provider yields when get() is called. The provider is typed to the interface, so the use case
 * receives whichever implementation the graph binds.
 */
package io.gardenia.android.core.di.use_case;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class AddConfigUseCase_Factory implements Factory<AddConfigUseCase> {
  private final Provider<LocalStorageRepository> localStorageRepositoryProvider;

  public AddConfigUseCase_Factory(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    this.localStorageRepositoryProvider = localStorageRepositoryProvider;
  }

  @Override
  public AddConfigUseCase get() {
    // Calling get() twice creates two separate use cases.
    return newInstance(localStorageRepositoryProvider.get());
  }

  public static AddConfigUseCase_Factory create(
      Provider<LocalStorageRepository> localStorageRepositoryProvider) {
    return new AddConfigUseCase_Factory(localStorageRepositoryProvider);
  }

  public static AddConfigUseCase newInstance(LocalStorageRepository localStorageRepository) {
    return new AddConfigUseCase(localStorageRepository);
  }
}
