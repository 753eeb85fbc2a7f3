/*
 * Supplies one VpnDataStore per CoreComponent, built from that component's Context and Gson.
 */
package io.gardenia.android.core.di

import android.content.Context
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Singleton

@Module
class StoreModule {

    @Provides
    @Singleton
    fun provideDataStore(context: Context, gson: Gson): VpnDataStore = VpnDataStore(context, gson)
}
