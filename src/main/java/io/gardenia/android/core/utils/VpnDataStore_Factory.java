/*
 * Builds VpnDataStore objects for Dagger from an Android Context and a Gson instance, each taken
 * from its provider when get() is called.
 */
package io.gardenia.android.core.utils;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class VpnDataStore_Factory implements Factory<VpnDataStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  public VpnDataStore_Factory(Provider<Context> contextProvider, Provider<Gson> gsonProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
  }

  @Override
  public VpnDataStore get() {
    // Context is requested before Gson, matching the constructor's parameter order, and every call
    // constructs a new data store.
    return newInstance(contextProvider.get(), gsonProvider.get());
  }

  public static VpnDataStore_Factory create(Provider<Context> contextProvider,
      Provider<Gson> gsonProvider) {
    return new VpnDataStore_Factory(contextProvider, gsonProvider);
  }

  // The static path for callers that already hold both values.
  public static VpnDataStore newInstance(Context context, Gson gson) {
    return new VpnDataStore(context, gson);
  }
}
