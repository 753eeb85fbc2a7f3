/*
 * Supplies UpdateConnectionStateUseCase instances to Dagger by pulling a VpnRepository from its
 * provider on each get() call.
 */
package io.gardenia.android.core.di.use_case;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.repositories.vpn.VpnRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class UpdateConnectionStateUseCase_Factory implements Factory<UpdateConnectionStateUseCase> {
  // Kept unresolved until get() runs, so building the factory does not create the repository.
  private final Provider<VpnRepository> vpnRepositoryProvider;

  public UpdateConnectionStateUseCase_Factory(Provider<VpnRepository> vpnRepositoryProvider) {
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public UpdateConnectionStateUseCase get() {
    return newInstance(vpnRepositoryProvider.get());
  }

  public static UpdateConnectionStateUseCase_Factory create(
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new UpdateConnectionStateUseCase_Factory(vpnRepositoryProvider);
  }

  // Lets code that already has a repository construct the use case directly, skipping the
  // provider.
  public static UpdateConnectionStateUseCase newInstance(VpnRepository vpnRepository) {
    return new UpdateConnectionStateUseCase(vpnRepository);
  }
}
