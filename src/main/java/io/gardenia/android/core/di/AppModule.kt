/*
 * Provides the application-wide Context, which is the bound Application itself, and a Gson
 * instance, both as singletons of CoreComponent.
 */
package io.gardenia.android.core.di

import android.app.Application
import android.content.Context
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import javax.inject.Singleton

@Module
class AppModule {

    @Provides
    @Singleton
    fun providesApplicationContext(application: Application): Context = application

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()
}
