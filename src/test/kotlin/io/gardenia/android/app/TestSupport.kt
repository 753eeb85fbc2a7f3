/*
 * Shared Robolectric helpers that let tests drive the app's screens and tunnel service while real
 * background threads do the IO. waitUntil is the pump the other helpers build on: it idles the
 * main looper, polls a condition and fails the test on timeout. startScreen and
 * keepTunnelServiceStarted record what they open in two process-wide lists, and closeScreens
 * empties those lists after a test. resetAppState empties the shared stores before a test.
 * offMainThread runs store work on a worker thread so the main looper stays free to serve that
 * work.
 */
package io.gardenia.android.app

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Looper
import androidx.datastore.preferences.core.edit
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.core.utils.dataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.outline.IVpnTunnelService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import kotlin.concurrent.thread

/**
 * Runs the main looper until the condition holds; the app's IO work runs on real threads meanwhile.
 */
fun waitUntil(what: String = "condition", timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline is checked only after the condition, so a condition that already holds passes
    // even with a zero timeout. The default timeout is 15 000 ms.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling runs every main-looper task that is due now, so callbacks that background threads
        // posted take effect before the condition is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
        // Sleeping 10 ms between polls lets worker threads make progress instead of the loop
        // spinning.
        Thread.sleep(10)
    }
}

/**
 * Both lists are top-level, so they live as long as the sandbox. Only closeScreens clears them
 * between tests.
 */
private val startedScreens = mutableListOf<ActivityController<*>>()
private val keptServices = mutableListOf<ServiceConnection>()

/**
 * Starts an activity as Android would: created, started and resumed. closeScreens destroys it at
 * the end of the test, so that it stops reacting to the shared stores during later tests.
 */
fun <T : Activity> startScreen(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
    Robolectric.buildActivity(screen, intent).setup().also { startedScreens += it }

/**
 * The process-wide stores (DataStore, Room database, subscription logger) outlive a test in the
 * shared Robolectric sandbox, so each test starts by emptying them.
 */
fun closeScreens() {
    startedScreens.forEach { it.close() }
    startedScreens.clear()
    // Unbinding each kept connection lets Robolectric tear down the bound tunnel service.
    // bootBringsTheSavedTunnelBack waits for boundServiceConnections to become empty after this
    // step.
    keptServices.forEach { RuntimeEnvironment.getApplication().unbindService(it) }
    keptServices.clear()
    // DataStore runs an edit's transform in the caller's context: an edit that a screen's coroutine
    // began must finish on this test's main looper, or the store stays locked for later tests.
    offMainThread { RuntimeEnvironment.getApplication().dataStore.edit { } }
}

/**
 * Android keeps a service that startService started, while Robolectric creates none for it: the
 * test stands in for the started tunnel service by holding a binding to it until closeScreens.
 */
fun keepTunnelServiceStarted(): IVpnTunnelService {
    val app = RuntimeEnvironment.getApplication()
    var service: IVpnTunnelService? = null
    val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = IVpnTunnelService.Stub.asInterface(binder)
        }

        override fun onServiceDisconnected(name: ComponentName) {}
    }
    // The connection is recorded before binding, so closeScreens still unbinds it when the wait
    // below fails the test.
    keptServices += connection
    app.bindService(Intent(app, AppVpnTunnelService::class.java), connection, Context.BIND_AUTO_CREATE)
    // The connection callback is delivered through the main looper, which waitUntil idles, so
    // service is set during this wait.
    waitUntil("tunnel service") { service != null }
    // service cannot be null here, because waitUntil returns only once it is set and otherwise
    // fails the test.
    return service!!
}

/**
 * Runs the block on another thread while the main looper keeps running: Room and DataStore may need
 * it to finish.
 */
private fun offMainThread(block: suspend () -> Unit) {
    // runBlocking holds the worker thread until the suspend block completes, so the thread ends
    // exactly when the work does.
    val worker = thread { runBlocking { block() } }
    // Polling isAlive, rather than calling join, keeps the main looper idling while the worker
    // runs.
    waitUntil("stores settled") { !worker.isAlive }
}

fun resetAppState() {
    val app = RuntimeEnvironment.getApplication()
    offMainThread {
        app.dataStore.edit { it.clear() }
        AppDatabase.getInstance(app).clearAllTables()
    }
    val logger = SubscriptionServiceLocator.provideLogger()
    // The logger keeps its entries in a private field named _entries, reached here by reflection.
    // Renaming that field makes every test fail in setUp with NoSuchFieldException.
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
