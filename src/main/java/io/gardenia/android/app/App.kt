/*
 * Application subclass that, on startup, enables vector drawables from resources, plants a Timber
 * debug tree and builds the Dagger graph in two levels: a CoreComponent from this application and
 * an AppModule, then an ApplicationComponent on top of it with the application context. Other
 * classes reach the graph through appComponent, so it must be built in onCreate before any inject
 * call. reinitDagger rebuilds both levels and replaces the field, and inject(service) forwards to
 * whichever component is current.
 */
package io.gardenia.android.app

import android.app.Application
import android.content.res.Configuration

import androidx.appcompat.app.AppCompatDelegate

import io.gardenia.android.app.di.ApplicationComponent
import io.gardenia.android.app.di.DaggerApplicationComponent
import io.gardenia.android.core.AppProvider
import io.gardenia.android.core.di.AppModule
import io.gardenia.android.core.di.DaggerCoreComponent
import io.gardenia.android.core.vpn.AppVpnTunnelService

import timber.log.Timber

class App : Application(), AppProvider {

    /**
     * Assigned in initDagger during onCreate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appComponent: ApplicationComponent

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        initLoggers()
        initDagger()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    fun reinitDagger() {
        initDagger()
    }

    private fun initLoggers() {
        Timber.plant(Timber.DebugTree())
    }

    /**
     * Инициализация DI контейнера
     */
    private fun initDagger() {
        val coreComponent = DaggerCoreComponent
            .builder()
            .application(this)
            .appModule(AppModule())
            .build()

        appComponent = DaggerApplicationComponent
            .factory()
            .create(coreComponent, applicationContext)

        appComponent.inject(this)
    }

    /**
     * Метод отвечающих за внедрение зависимостей совпадающих типов
     */
    override fun inject(service: AppVpnTunnelService) {
        appComponent.inject(service)
    }
}
