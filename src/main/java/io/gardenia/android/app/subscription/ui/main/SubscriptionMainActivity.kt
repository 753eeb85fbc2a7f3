/*
 * Activity that shows a subscription's nodes and logs under two tabs and turns taps and menu
 * actions into view model calls and VPN connector work. State from viewModel.uiState sets the
 * title, progress bar, both lists and which view is visible, while viewModel.effect delivers
 * snackbar messages and connect or disconnect requests. A node tap goes to viewModel.connect, and
 * the VPN work itself runs in handleConnect when a Connect effect arrives. If the connector throws
 * VpnPermissionRequiredException, the request waits in pendingConnect while the system consent
 * screen is open, and onActivityResult retries it once consent is given.
 */
package io.gardenia.android.app.subscription.ui.main

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import io.gardenia.android.app.R
import io.gardenia.android.app.databinding.ActivitySubscriptionMainBinding
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.ui.SubscriptionViewModelFactory
import io.gardenia.android.app.subscription.ui.main.vpn.SubscriptionVpnConnector
import io.gardenia.android.app.subscription.ui.main.vpn.VpnPermissionRequiredException
import kotlinx.coroutines.launch

class SubscriptionMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySubscriptionMainBinding

    /**
     * The factory lambda runs only on the first access of viewModel, and every dependency it
     * passes comes from SubscriptionServiceLocator.
     */
    private val viewModel: MainViewModel by viewModels {
        SubscriptionViewModelFactory(
            repository = SubscriptionServiceLocator.provideRepository(applicationContext),
            logger = SubscriptionServiceLocator.provideLogger(),
            configBuilder = SubscriptionServiceLocator.provideConfigBuilder(),
            userPreferences = SubscriptionServiceLocator.provideUserPreferences(applicationContext)
        )
    }

    /**
     * Clicks only forward the node to the view model; nothing here touches the VPN directly.
     */
    private val adapter = NodeAdapter { viewModel.connect(it) }
    private val logAdapter = LogAdapter()
    /**
     * Lazy, because applicationContext cannot be read while the activity is still being
     * constructed, before it is attached.
     */
    private val vpnConnector by lazy { SubscriptionVpnConnector(applicationContext) }
    private val logger by lazy { SubscriptionServiceLocator.provideLogger() }
    /**
     * Not written to savedInstanceState, so a recreated activity opens on the nodes tab again.
     */
    private var currentTab: Tab = Tab.NODES
    /**
     * Caches the last emitted state so that a tab switch can redraw visibility without waiting for
     * a new emission; before any emission it is a default UiState.
     */
    private var currentState: MainViewModel.UiState = MainViewModel.UiState()
    /**
     * Holds the connect request while the system VPN consent screen is open, so that
     * onActivityResult can retry it.
     */
    private var pendingConnect: MainViewModel.Effect.Connect? = null

    private enum class Tab { NODES, LOGS }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubscriptionMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        // Tabs and adapters are set up before observeState, so the first state that arrives finds
        // the lists attached and currentTab set.
        setupTabs()
        setupList()
        observeState()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_subscription_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                viewModel.refresh()
                true
            }
            R.id.action_disconnect -> {
                viewModel.disconnect()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setupList() {
        binding.recyclerNodes.layoutManager = LinearLayoutManager(this)
        binding.recyclerNodes.adapter = adapter
        binding.recyclerLogs.layoutManager = LinearLayoutManager(this)
        binding.recyclerLogs.adapter = logAdapter
    }

    private fun observeState() {
        lifecycleScope.launch {
            // Both collectors are cancelled when the activity stops and restarted when it starts
            // again, so uiState is re-read on every return to the foreground.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Each flow gets its own child coroutine, because collect does not return and a
                // single coroutine would never reach the second flow.
                launch {
                    viewModel.uiState.collect { state ->
                        currentState = state
                        // A null title falls back to the placeholder string.
                        supportActionBar?.title = state.title ?: getString(R.string.subscription_placeholder_title)
                        binding.progressBar.isVisible = state.isLoading
                        adapter.submitList(state.nodes)
                        logAdapter.submitList(state.logs)
                        updateTabVisibility(state)
                    }
                }
                launch {
                    viewModel.effect.collect { effect ->
                        when (effect) {
                            is MainViewModel.Effect.Message -> showMessage(effect.text)
                            is MainViewModel.Effect.Connect -> handleConnect(effect)
                            is MainViewModel.Effect.Disconnect -> handleDisconnect(effect)
                        }
                    }
                }
            }
        }
    }

    private fun setupTabs() {
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.subscription_tab_nodes))
        binding.tabLayout.addTab(binding.tabLayout.newTab().setText(R.string.subscription_tab_logs))
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Position 0 maps to NODES and any other position to LOGS, matching the order in
                // which the two tabs were added above.
                currentTab = if (tab.position == 0) Tab.NODES else Tab.LOGS
                updateTabVisibility(currentState)
            }

            override fun onTabReselected(tab: TabLayout.Tab) = Unit
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
        })
        // This works only because the enum order matches the tab order, so ordinal 0 is the nodes
        // tab.
        binding.tabLayout.getTabAt(currentTab.ordinal)?.select()
    }

    /**
     * Sets exactly one of the four views visible: the list or the empty text of the current tab.
     * For example, on LOGS with zero logs only textLogsEmpty is shown.
     */
    private fun updateTabVisibility(state: MainViewModel.UiState) {
        val showNodes = currentTab == Tab.NODES
        binding.recyclerNodes.isVisible = showNodes && state.nodes.isNotEmpty()
        binding.textEmptyState.isVisible = showNodes && state.nodes.isEmpty()
        binding.recyclerLogs.isVisible = !showNodes && state.logs.isNotEmpty()
        binding.textLogsEmpty.isVisible = !showNodes && state.logs.isEmpty()
    }

    private fun handleConnect(effect: MainViewModel.Effect.Connect) {
        lifecycleScope.launch {
            try {
                vpnConnector.connect(
                    effect.subscriptionId,
                    effect.nodeId,
                    effect.nodeName,
                    effect.host,
                    effect.configJson
                )
            } catch (cause: Throwable) {
                logger.logError("Ошибка подключения к ${effect.nodeName}", cause)
                // Falls back to the generic error string when the exception carries no message.
                showMessage(cause.message ?: getString(R.string.subscription_connect_error))
                // Only a missing VPN permission leads to a retry; every other failure ends with
                // the log entry and the snackbar.
                if (cause is VpnPermissionRequiredException) {
                    // The consent screen's result comes back to onActivityResult.
                    pendingConnect = effect
                    startActivityForResult(cause.permissionIntent, REQUEST_CODE_VPN_PERMISSION)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            // Granted: the same request is retried. Denied: the message above stays the answer.
            val effect = pendingConnect
            // Cleared before the result is checked, so a later result cannot replay an old
            // request. If the retry needs consent again, handleConnect stores it anew.
            pendingConnect = null
            if (resultCode == RESULT_OK && effect != null) handleConnect(effect)
        }
    }

    private fun handleDisconnect(effect: MainViewModel.Effect.Disconnect) {
        lifecycleScope.launch {
            try {
                // Unlike connect, a failed disconnect is only logged and no message is shown to
                // the user.
                vpnConnector.disconnect(effect.subscriptionId)
            } catch (cause: Throwable) {
                logger.logError("Ошибка отключения VPN", cause)
            }
        }
    }

    private fun showMessage(text: String) {
        Snackbar.make(binding.root, text, Snackbar.LENGTH_LONG).show()
    }

    companion object {
        /**
         * Ties the consent screen's result to the check in onActivityResult.
         */
        private const val REQUEST_CODE_VPN_PERMISSION = 100
    }
}
