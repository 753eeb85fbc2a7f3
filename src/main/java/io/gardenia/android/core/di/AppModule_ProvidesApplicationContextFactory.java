/*
 * Supplies the application Context by passing the Application from its provider to
 * AppModule.providesApplicationContext. The component wraps this factory in DoubleCheck, so the
 * context is produced once and then reused by everything that depends on it, such as the data
 * store.
 */
package io.gardenia.android.core.di;

import android.app.Application;
import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppModule_ProvidesApplicationContextFactory implements Factory<Context> {
  private final AppModule module;

  private final Provider<Application> applicationProvider;

  public AppModule_ProvidesApplicationContextFactory(AppModule module,
      Provider<Application> applicationProvider) {
    this.module = module;
    this.applicationProvider = applicationProvider;
  }

  @Override
  public Context get() {
    // The Application provider is resolved on each call; with an InstanceFactory behind it, this
    // is always the same Application object.
    return providesApplicationContext(module, applicationProvider.get());
  }

  public static AppModule_ProvidesApplicationContextFactory create(AppModule module,
      Provider<Application> applicationProvider) {
    return new AppModule_ProvidesApplicationContextFactory(module, applicationProvider);
  }

  public static Context providesApplicationContext(AppModule instance, Application application) {
    // If the module method returns null, checkNotNullFromProvides throws here, so consumers never
    // receive a null Context.
    return Preconditions.checkNotNullFromProvides(instance.providesApplicationContext(application));
  }
}
