/*
 * The root component. It is built from an Application and an AppModule through its Builder, and
 * AppModule and StoreModule supply its bindings. Because the component is @Singleton, their
 * @Singleton providers yield one instance per component.
 */
package io.gardenia.android.core.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import dagger.BindsInstance
import dagger.Component
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import javax.inject.Singleton

/**
 * Holds the app-wide bindings. ApplicationComponent sees only what these provision methods expose.
 */
@Singleton
@Component(modules = [AppModule::class, StoreModule::class])
interface CoreComponent {

    val viewModelFactory: ViewModelProvider.Factory

    fun gson(): Gson
    fun localStorageRepository(): LocalStorageRepository
    fun vpnRepository(): VpnRepository

    @Component.Builder
    interface Builder {
        /**
         * The bound Application is what AppModule.providesApplicationContext takes to supply
         * Context.
         */
        @BindsInstance
        fun application(application: Application): Builder
        fun appModule(appModule: AppModule): Builder
        fun build(): CoreComponent
    }
}
