/*
 * Stores VPN settings in a Preferences DataStore: the list of tunnel configs, the current config,
 * UDP support, tunnel status, the last active tunnel's JSON and a rotating port. Typed save and
 * read helpers wrap DataStore edits and single-snapshot reads. The domain getters and setters
 * build on those helpers, convert objects with Gson or org.json, and supply defaults when a key is
 * absent. Several suspend operations have Async twins that run them in GlobalScope and return a
 * CompletableFuture, so callers outside coroutines can use them.
 */
package io.gardenia.android.core.utils

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.gardenia.android.core.vpn.AppVpnTunnelService
import java.util.concurrent.CompletableFuture
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.future.future
import org.json.JSONException
import org.json.JSONObject
import org.outline.TunnelConfig
import timber.log.Timber

class VpnDataStore @Inject constructor(
    val context: Context,
    val gson: Gson
) {
    private val vpnDataStore = context.dataStore

    suspend fun saveStringToDataStore(
        context: Context, key: Preferences.Key<String>, value: String
    ) {
        // The edit call applies the write as one DataStore transaction, and the suspend call
        // returns once it has been persisted.
        vpnDataStore.edit { settings ->
            settings[key] = value
        }
    }

    suspend fun saveBooleanToDataStore(
        context: Context, key: Preferences.Key<Boolean>, value: Boolean
    ) {
        vpnDataStore.edit { settings ->
            settings[key] = value
        }
    }

    suspend fun saveLongToDataStore(
        context: Context, key: Preferences.Key<Long>, value: Long
    ) {
        vpnDataStore.edit { settings ->
            settings[key] = value
        }
    }

    suspend fun readStringFromDataStore(key: Preferences.Key<String>): String? {
        // firstOrNull takes the first snapshot the data flow emits, so this returns the value
        // stored at the time of the call, or null if the key is absent; it does not follow later
        // changes.
        return vpnDataStore.data.map { preferences ->
            preferences[key]
        }.firstOrNull()
    }

    suspend fun readBooleanFromDataStore(
        key: Preferences.Key<Boolean>
    ): Boolean? {
        return vpnDataStore.data.map { preferences ->
            preferences[key]
        }.firstOrNull()
    }

    suspend fun readIntFromDataStore(key: Preferences.Key<Int>): Int? {
        return vpnDataStore.data.map { preferences ->
            preferences[key]
        }.firstOrNull()
    }

    suspend fun readLongFromDataStore(key: Preferences.Key<Long>): Long? {
        return vpnDataStore.data.map { preferences ->
            preferences[key]
        }.firstOrNull()
    }

    suspend fun getConfigs() : ArrayList<TunnelConfig>? {
        val json = readStringFromDataStore(CONFIGS)
        // A missing key, an empty string and the literal text "null" all read as "no configs".
        // Gson writes "null" for a null value, so that stored text must not be parsed as a list.
        if (json.isNullOrEmpty() || json == "null")
            return null
        else
            return gson.fromJson(json, object : TypeToken<List<TunnelConfig>>() {}.type)
    }

    suspend fun setConfigs(configs : ArrayList<TunnelConfig>) {
        val jsonString = gson.toJson(configs)
        saveStringToDataStore(context, CONFIGS, jsonString)
    }

    /**
     * Unlike getConfigs, only a missing key returns null early; any other stored text goes to
     * Gson.
     */
    suspend fun getCurrentConfig() : TunnelConfig? {
        val json = readStringFromDataStore(CURRENT_CONFIG)
        if (json == null)
            return null
        else
            return gson.fromJson(json, TunnelConfig::class.java)
    }

    suspend fun setCurrentConfig(currentConfig : TunnelConfig) {
        val jsonString = gson.toJson(currentConfig)
        saveStringToDataStore(context, CURRENT_CONFIG, jsonString)
    }

    suspend fun isUdpSupported() : Boolean {
        return readBooleanFromDataStore(TUNNEL_SUPPORTS_UDP) ?: false
    }

    /**
     * GlobalScope.future runs the suspend read and completes the future with its result, for
     * callers that cannot suspend.
     */
    fun isUdpSupportedAsync() : CompletableFuture<Boolean> = GlobalScope.future { isUdpSupported() }

    suspend fun setIsUdpSupported(isSupported: Boolean) {
        saveBooleanToDataStore(context, TUNNEL_SUPPORTS_UDP, isSupported)
    }

    fun setIsUdpSupportedAsync(isSupported: Boolean) : CompletableFuture<Unit> = GlobalScope.future { setIsUdpSupported(isSupported) }

    suspend fun getTunnelStatus() : AppVpnTunnelService.TunnelStatus {
        val tunnelStatus = readStringFromDataStore(TUNNEL_STATUS_KEY)
        // setTunnelStatus stores toString() of the status, and valueOf parses it back here. Stored
        // text that matches no constant makes valueOf throw. A missing key falls back to
        // DISCONNECTED.
        return AppVpnTunnelService.TunnelStatus.valueOf(tunnelStatus ?: AppVpnTunnelService.TunnelStatus.DISCONNECTED.toString())
    }

    suspend fun setTunnelStatus(tunnelStatus: AppVpnTunnelService.TunnelStatus) {
        saveStringToDataStore(context, TUNNEL_STATUS_KEY, tunnelStatus.toString())
    }

    fun setTunnelStatusAsync(tunnelStatus: AppVpnTunnelService.TunnelStatus) : CompletableFuture<Unit> = GlobalScope.future { setTunnelStatus(tunnelStatus) }

    suspend fun clearLastActiveTunnel() {
        // The key is set to an empty string rather than removed; load treats an empty value as no
        // tunnel, so the next load returns null.
        saveStringToDataStore(context, TUNNEL_KEY, "")
    }

    fun clearLastActiveTunnelAsync() : CompletableFuture<Unit> = GlobalScope.future { clearLastActiveTunnel() }

    suspend fun load() : JSONObject? {
        val str = readStringFromDataStore(TUNNEL_KEY)
        if (str.isNullOrEmpty() || str == "null")
            return null

        var tunnel : JSONObject? = null
        // Malformed JSON is logged and yields null, so callers cannot distinguish it from a
        // cleared or absent tunnel.
        try {
            tunnel = JSONObject(str)
        } catch (e: JSONException) {
            Timber.e("Failed to deserialize JSON tunnel")
        }

        return tunnel
    }

    fun loadAsync() : CompletableFuture<JSONObject?> = GlobalScope.future<JSONObject?> {
        load()
    }

    fun saveAsync(tunnel : JSONObject?) : CompletableFuture<Unit> = GlobalScope.future {
        // A null tunnel is logged and skipped, so the previously saved tunnel stays stored. save
        // does the same.
        if (tunnel == null) {
            Timber.e("Received null JSON tunnel")
            return@future
        }
        saveStringToDataStore(context, TUNNEL_KEY, tunnel.toString())
    }

    suspend fun save(tunnel : JSONObject?) {
        if (tunnel == null) {
            Timber.e("Received null JSON tunnel")
            return
        }
        saveStringToDataStore(context, TUNNEL_KEY, tunnel.toString())
    }

    suspend fun getConfigPort() : Int {
        // With no port stored yet, the lowest port in the range, 12080, is reported.
        return readIntFromDataStore(CONFIG_PORT_KEY) ?: CONFIG_PORT_MIN_VALUE
    }

    fun getConfigPortAsync() : CompletableFuture<Int> = GlobalScope.future { getConfigPort() }

    // Cycles the stored port through MIN..MAX, wrapping back to MIN after MAX
    suspend fun updateConfigPortValue() {
        // The read and the write happen inside one edit transaction. For example, a missing key is
        // treated as 12080, so the first call stores 12081. A stored 12085 becomes 12080.
        context.dataStore.edit {
            val tunnelPortValue = (it[CONFIG_PORT_KEY] ?: CONFIG_PORT_MIN_VALUE)
            if (tunnelPortValue == CONFIG_PORT_MAX_VALUE) {
                it[CONFIG_PORT_KEY] = CONFIG_PORT_MIN_VALUE
            } else {
                it[CONFIG_PORT_KEY] = tunnelPortValue + 1
            }
        }
    }

    fun updateConfigPortValueAsync() : CompletableFuture<Unit> = GlobalScope.future { updateConfigPortValue() }

    companion object {
        const val PREF_NAME = "SIMPLE_VPN_PREFS"

        // Preference Keys
        val TUNNEL_STATUS_KEY = stringPreferencesKey("connectionStatus")
        val CONFIGS = stringPreferencesKey("CONFIGS")
        val CURRENT_CONFIG = stringPreferencesKey("CURRENT_CONFIG")
        val TUNNEL_SUPPORTS_UDP = booleanPreferencesKey("TUNNEL_SUPPORTS_UDP")
        val TUNNEL_KEY = stringPreferencesKey("TUNNEL_KEY")
        /**
         * This is the only int key. getConfigPort and updateConfigPortValue read and write it.
         */
        val CONFIG_PORT_KEY = intPreferencesKey("CONFIG_PORT_KEY")

        /**
         * Together with the maximum below, this bounds an inclusive range of six ports, from 12080
         * to 12085.
         */
        val CONFIG_PORT_MIN_VALUE = 12080
        val CONFIG_PORT_MAX_VALUE = 12085
    }
}
