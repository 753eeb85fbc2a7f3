/*
 * Exercises SubscriptionMainActivity and MainViewModel against the real repository, Room database
 * and tunnel service, with subscription pages served by a local MockWebServer. Tests import
 * through the locator's repository, then wait for the screen or view model to catch up. They read
 * rows, toolbar title and snackbars from the views, and tunnel state from VpnDataStore. setUp
 * resets state, marks VPN consent as given and starts the server; tearDown closes screens before
 * stopping it. The view model tests hold MainViewModel in their own ViewModelStore and clear it
 * when done.
 */
package io.gardenia.android.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.ui.SubscriptionViewModelFactory
import io.gardenia.android.app.subscription.ui.main.MainViewModel
import io.gardenia.android.app.subscription.ui.main.SubscriptionMainActivity
import io.gardenia.android.core.utils.VpnDataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService.TunnelStatus
import java.io.IOException
import java.net.InetAddress
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** SubscriptionMainActivity with the real repository, Room and the bound tunnel service. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionMainScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private val vpnStore = VpnDataStore(app, Gson())
    /**
     * A getter because the port is known only after server.start in setUp.
     */
    private val url get() = "http://127.0.0.1:${server.port}/sub"

    @Before
    fun setUp() {
        resetAppState()
        ShadowVpnService.setPrepareResult(null) // VPN consent already given
        // Port 0 lets the system pick a free port on the loopback address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.shutdown()
    }

    /**
     * One key per name on ports 2000, 2001 and on, with names URI-encoded so spaces and symbols
     * survive inside the key. For example, page("Latest", "Alpha", "Beta") serves two keys under
     * the title Latest. Each call queues one response for the next request.
     */
    private fun page(title: String, vararg names: String) = MockResponse().setBody(
        "<html><head><title>$title</title></head><body>" +
            names.mapIndexed { i, name -> "<p>${vlessKey(2000 + i, Uri.encode(name))}</p>" }.joinToString("") +
            "</body></html>"
    )

    /**
     * Accepts either a subscription URL or a single key, and blocks until it is stored.
     */
    private fun import(source: String) =
        runBlocking { SubscriptionServiceLocator.provideRepository(app).importSubscription(source) }

    private fun start() = startScreen(SubscriptionMainActivity::class.java).get()

    private fun status() = runBlocking { vpnStore.getTunnelStatus() }

    /**
     * Null until the RecyclerView has bound that position, which is why the waits check row(...)
     * for null.
     */
    private fun Activity.row(position: Int) =
        findViewById<RecyclerView>(R.id.recyclerNodes).findViewHolderForAdapterPosition(position)?.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.title() = findViewById<Toolbar>(R.id.toolbar).title.toString()

    /**
     * Searches every view in the window for a snackbar text view whose text equals the message
     * exactly.
     */
    private fun Activity.snackbarShows(message: String): Boolean {
        fun View.has(): Boolean = (id == com.google.android.material.R.id.snackbar_text && (this as TextView).text == message) ||
            (this is ViewGroup && (0 until childCount).any { getChildAt(it).has() })
        return window.decorView.has()
    }

    @Test
    fun showsNewestSubscriptionWithIconsAndActiveMark_orPlaceholder() {
        val activity = start()
        waitUntil("empty text") { activity.findViewById<View>(R.id.textEmptyState).isShown }
        // With no subscription, the toolbar shows the placeholder title next to the empty text.
        assertEquals(activity.getString(R.string.subscription_placeholder_title), activity.title())

        import(vlessKey(1999, "Older"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the next import is newer
        server.enqueue(page("Latest", "\uD83C\uDDE9\uD83C\uDDEA Frankfurt", "Amsterdam"))
        import(url)

        // The newer import replaces the older key on screen: only the latest subscription's nodes
        // are listed, under its title.
        waitUntil("newest subscription") { activity.title() == "Latest" && activity.row(1)?.text(R.id.textName) == "Amsterdam" }
        val first = activity.row(0)!!
        val second = activity.row(1)!!
        assertEquals("\uD83C\uDDE9\uD83C\uDDEA Frankfurt", first.text(R.id.textName))
        // The first name's escaped leading symbol becomes its icon; a name without one gives its
        // first four letters, "Amsterdam" giving "Amst".
        assertEquals(listOf("\uD83C\uDDE9\uD83C\uDDEA", "Amst"), listOf(first.text(R.id.textEmoji), second.text(R.id.textEmoji)))
        // After import, the first node carries the active mark without any connect.
        assertTrue(first.findViewById<View>(R.id.textActive).isVisible)
        assertFalse(second.findViewById<View>(R.id.textActive).isVisible)
        assertFalse(activity.findViewById<View>(R.id.textEmptyState).isVisible)
    }

    @Test
    fun connectMakesNodeActiveAndStartsItsTunnel() {
        server.enqueue(page("Latest", "Alpha", "Beta"))
        import(url)
        val activity = start()
        waitUntil("nodes") { activity.row(1) != null }

        // Connecting the second row, Beta, moves the active mark there and relabels its button, as
        // the waits below show.
        activity.row(1)!!.findViewById<View>(R.id.buttonConnect).performClick()

        waitUntil("tunnel connected") { status() == TunnelStatus.CONNECTED }
        waitUntil("connect message") { activity.snackbarShows("Подключаемся к Beta") }
        val reconnect = activity.getString(R.string.node_reconnect)
        waitUntil("reconnect label") { activity.row(1)?.text(R.id.buttonConnect) == reconnect }
        assertTrue(activity.row(1)!!.findViewById<View>(R.id.textActive).isVisible)
        assertFalse(activity.row(0)!!.findViewById<View>(R.id.textActive).isVisible)
        assertEquals("Beta", runBlocking { vpnStore.getCurrentConfig() }?.name)
        assertNotNull(runBlocking { vpnStore.load() })

        // without VPN consent the consent screen is asked for, and its OK connects the node
        val consent = Intent("android.net.vpn.PREPARE")
        ShadowVpnService.setPrepareResult(consent)
        activity.row(0)!!.findViewById<View>(R.id.buttonConnect).performClick()
        // peek leaves the request queued, so the next line can take it.
        waitUntil("consent screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(activity).nextStartedActivityForResult
        // Intent does not override equals, so this checks that the very intent from prepare was
        // started.
        assertEquals(consent, asked.intent)
        // Consent is cleared before the OK arrives, so the retried connect passes prepare.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        // Read straight after the result, without waiting: Alpha is already the current config by
        // then.
        val alpha = runBlocking { vpnStore.getCurrentConfig() }!!
        assertEquals("Alpha", alpha.name)
        // The saved record's id switching to Alpha's config id shows Alpha's tunnel replaced
        // Beta's.
        waitUntil("Alpha's tunnel") { runBlocking { vpnStore.load() }?.getString("id") == alpha.id }
        assertEquals("each node keeps its own config", 2, runBlocking { vpnStore.getConfigs() }!!.map { it.id }.distinct().size)
    }

    @Test
    fun refreshDownloadsAgain_orAsksForImport() {
        val activity = start()
        waitUntil("empty text") { activity.findViewById<View>(R.id.textEmptyState).isShown }
        // With nothing imported, refresh shows the import-first message and sends no request.
        shadowOf(activity).clickMenuItem(R.id.action_refresh)
        waitUntil("no subscription message") { activity.snackbarShows("Сначала импортируйте подписку") }

        server.enqueue(page("Latest", "Alpha"))
        import(url)
        waitUntil("subscription") { activity.row(0) != null }
        server.enqueue(page("Latest", "Alpha", "Beta", "Gamma"))
        shadowOf(activity).clickMenuItem(R.id.action_refresh)

        // The message carries the count of refreshed nodes, 3 here.
        waitUntil("refresh message") { activity.snackbarShows("Импортировано 3 нод") }
        waitUntil("three nodes") { activity.findViewById<RecyclerView>(R.id.recyclerNodes).adapter!!.itemCount == 3 }
        // One request for the import and one for the refresh; the earlier refresh without a
        // subscription made none.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun disconnectClearsActiveNodeAndStopsTunnel() {
        server.enqueue(page("Latest", "Alpha"))
        import(url)
        // The started service is kept, so isTunnelActive can be asked about the tunnel directly.
        val service = keepTunnelServiceStarted()
        val activity = start()
        waitUntil("active node") { activity.row(0)?.findViewById<View>(R.id.textActive)?.isVisible == true }
        activity.row(0)!!.findViewById<View>(R.id.buttonConnect).performClick()
        waitUntil("tunnel connected") { status() == TunnelStatus.CONNECTED }
        val tunnelId = runBlocking { vpnStore.load() }!!.getString("id")
        assertTrue(service.isTunnelActive(tunnelId))

        // The menu disconnect must stop that tunnel, clear the active mark and remove the saved
        // record.
        shadowOf(activity).clickMenuItem(R.id.action_disconnect)

        waitUntil("tunnel stopped") { status() == TunnelStatus.DISCONNECTED }
        assertFalse(service.isTunnelActive(tunnelId))
        waitUntil("active mark cleared") { activity.row(0)?.findViewById<View>(R.id.textActive)?.isVisible == false }
        assertEquals(activity.getString(R.string.node_connect), activity.row(0)!!.text(R.id.buttonConnect))
        assertNull(runBlocking { vpnStore.load() })
    }

    @Test
    fun logsTabListsEntries_orEmptyText() {
        val activity = start()
        // Tab 1 holds the logs; selecting it hides the node empty text even with no subscription.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        waitUntil("empty logs text") { activity.findViewById<View>(R.id.textLogsEmpty).isShown }
        assertFalse(activity.findViewById<View>(R.id.textEmptyState).isVisible)

        // This is the same logger the screen observes, so entries logged here reach its list.
        val logger = SubscriptionServiceLocator.provideLogger()
        logger.logInfo("first")
        logger.logError("newest", IOException("boom"))

        val logs = activity.findViewById<RecyclerView>(R.id.recyclerLogs)
        waitUntil("log rows") { logs.findViewHolderForAdapterPosition(1) != null }
        val newest = logs.findViewHolderForAdapterPosition(1)!!.itemView
        // Oldest entry first: position 0 holds "first", and position 1 holds the error.
        assertEquals("first", logs.findViewHolderForAdapterPosition(0)!!.itemView.text(R.id.textMessage))
        assertEquals(listOf("ERROR", "newest", "java.io.IOException: boom"),
            listOf(newest.text(R.id.textLevel), newest.text(R.id.textMessage), newest.text(R.id.textDetails)))
        assertFalse(activity.findViewById<View>(R.id.textLogsEmpty).isVisible)
    }

    /**
     * Builds MainViewModel from the locator's dependencies, held by the given store; clearing that
     * store at the end of a test ends the view model.
     */
    private fun viewModel(store: ViewModelStore) = ViewModelProvider(
        store,
        SubscriptionViewModelFactory(
            SubscriptionServiceLocator.provideRepository(app),
            SubscriptionServiceLocator.provideLogger(),
            SubscriptionServiceLocator.provideConfigBuilder(),
            SubscriptionServiceLocator.provideUserPreferences(app),
        )
    )[MainViewModel::class.java]

    @Test
    fun leadingIconTrimsLeadingBlanksAndKeepsShortNames() {
        server.enqueue(page("Icons", "  Fast node", "Node"))
        import(url)
        val store = ViewModelStore()
        val vm = viewModel(store)
        waitUntil("nodes") { vm.uiState.value.nodes.size == 2 }
        // The icon is the first four characters after leading blanks are trimmed: "  Fast node"
        // gives "Fast", and "Node", only four long, stays whole.
        assertEquals(listOf("Fast", "Node"), vm.uiState.value.nodes.map { it.leadingIcon })
        store.clear()
    }

    @Test
    fun messagesWhenNoSubscriptionOrNoSuchNode() {
        val store = ViewModelStore()
        val vm = viewModel(store)
        val messages = mutableListOf<String>()
        // UNDISPATCHED starts collecting before the connect and disconnect below, so their effects
        // are not emitted while nobody collects.
        val collector = MainScope().launch(start = CoroutineStart.UNDISPATCHED) {
            vm.effect.collect { (it as? MainViewModel.Effect.Message)?.let { m -> messages += m.text } }
        }
        // With no subscription, both calls answer with the same no-subscription text.
        vm.connect(1)
        vm.disconnect()
        waitUntil("no subscription messages") { messages.size == 2 }

        server.enqueue(page("Latest", "Alpha"))
        import(url)
        waitUntil("subscription") { vm.uiState.value.nodes.isNotEmpty() }
        // -1 matches no node, so the missing-node text follows.
        vm.connect(-1)
        waitUntil("missing node message") { messages.size == 3 }
        assertEquals(listOf("Нет активной подписки", "Нет активной подписки", "Нода недоступна"), messages)
        collector.cancel()
        store.clear()
    }
}
