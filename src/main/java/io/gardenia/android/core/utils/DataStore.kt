package io.gardenia.android.core.utils

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One preferences file for the whole process, whichever context reads it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = VpnDataStore.PREF_NAME)
