/*
 * Provides GetConnectionStateStreamUseCase instances to Dagger, resolving a VpnRepository through
 * its provider each time get() is called.
 */
package io.gardenia.android.core.di.use_case;

import dagger.internal.Factory;
import dagger.internal.Provider;

import io.gardenia.android.core.di.repositories.vpn.VpnRepository;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GetConnectionStateStreamUseCase_Factory implements Factory<GetConnectionStateStreamUseCase> {
  // Typed to the VpnRepository interface, so the concrete class is whatever the graph binds to it.
  private final Provider<VpnRepository> vpnRepositoryProvider;

  public GetConnectionStateStreamUseCase_Factory(Provider<VpnRepository> vpnRepositoryProvider) {
    this.vpnRepositoryProvider = vpnRepositoryProvider;
  }

  @Override
  public GetConnectionStateStreamUseCase get() {
    // Creates a fresh use case on each call; the factory keeps no instance of its own.
    return newInstance(vpnRepositoryProvider.get());
  }

  public static GetConnectionStateStreamUseCase_Factory create(
      Provider<VpnRepository> vpnRepositoryProvider) {
    return new GetConnectionStateStreamUseCase_Factory(vpnRepositoryProvider);
  }

  public static GetConnectionStateStreamUseCase newInstance(VpnRepository vpnRepository) {
    return new GetConnectionStateStreamUseCase(vpnRepository);
  }
}
