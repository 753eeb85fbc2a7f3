package io.gardenia.android.app

import android.os.Looper
import androidx.datastore.preferences.core.edit
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.core.utils.dataStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import kotlin.concurrent.thread

/**
 * Runs the main looper until the condition holds; the app's IO work runs on real threads meanwhile.
 */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * The process-wide stores (DataStore, Room database, subscription logger) outlive a test in the
 * shared Robolectric sandbox, so each test starts by emptying them.
 */
fun resetAppState() {
    val app = RuntimeEnvironment.getApplication()
    // off the main thread, which keeps running meanwhile: Room may need it to finish
    val cleared = thread {
        runBlocking {
            app.dataStore.edit { it.clear() }
            AppDatabase.getInstance(app).clearAllTables()
        }
    }
    waitUntil("stores cleared") { !cleared.isAlive }
    val logger = SubscriptionServiceLocator.provideLogger()
    val entries = logger.javaClass.getDeclaredField("_entries").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    (entries.get(logger) as MutableStateFlow<List<Any>>).value = emptyList()
    // the user gave the VPN permission earlier; tests that need it missing set their own intent
    ShadowVpnService.setPrepareResult(null)
    // Material's SnackbarManager is process-wide as well: a snackbar still up when a test ends (its
    // timeout went with that test's looper) would hold back every later snackbar.
    Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
        .apply { isAccessible = true }.set(null, null)
}

/**
 * A VLESS/Reality key for a server on this machine.
 */
fun vlessKey(port: Int, name: String = "Node $port", uuid: String = "11111111-2222-3333-4444-" + "$port".padStart(12, '0')) =
    "vless://$uuid@127.0.0.1:$port?security=reality&pbk=PUBLICKEY123&sni=example.com&type=tcp&fp=chrome&sid=ab12#$name"
