/*
 * Produces the VpnDataStore by resolving a Context and a Gson from their providers and passing
 * both to StoreModule.provideDataStore. The component wraps this factory in DoubleCheck, so the
 * store is built once and shared by the repositories and both view models.
 */
package io.gardenia.android.core.di;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.gardenia.android.core.utils.VpnDataStore;

public final class StoreModule_ProvideDataStoreFactory implements Factory<VpnDataStore> {
  private final StoreModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public StoreModule_ProvideDataStoreFactory(StoreModule module, Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VpnDataStore get() {
    // Both providers are singletons in the component, so repeated calls pass the same context and
    // Gson instances.
    return provideDataStore(module, contextProvider.get(), gsonProvider.get());
  }

  public static StoreModule_ProvideDataStoreFactory create(StoreModule module,
      Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    return new StoreModule_ProvideDataStoreFactory(module, contextProvider, gsonProvider);
  }

  public static VpnDataStore provideDataStore(StoreModule instance, Context context, Gson gson) {
    // A null from the module method is turned into an exception here rather than handed to the
    // repositories.
    return Preconditions.checkNotNullFromProvides(instance.provideDataStore(context, gson));
  }
}
