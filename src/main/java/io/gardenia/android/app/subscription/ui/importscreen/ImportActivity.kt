/*
 * Shows the user's imported subscriptions as an expandable list and lets the user import, refresh,
 * delete, ping and connect to or disconnect from them. The adapter callbacks and the buttons pass
 * user actions to ExpandableImportViewModel. While the activity is at least STARTED, two
 * coroutines collect the view model's uiState and its one-off effects. State updates redraw the
 * list, progress bar and empty view, and effects show snackbars, relabel the connect button or
 * call SubscriptionVpnConnector. The connect button's label, written by updateConnectionStatus, is
 * also what its click listener reads to choose between disconnect, ignore and connect.
 */
package io.gardenia.android.app.subscription.ui.importscreen

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import io.gardenia.android.app.R
import io.gardenia.android.app.databinding.ActivityImportBinding
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.ui.ExpandableViewModelFactory
import io.gardenia.android.app.subscription.ui.logs.LogsActivity
import io.gardenia.android.app.subscription.ui.main.vpn.SubscriptionVpnConnector
import io.gardenia.android.app.subscription.ui.main.vpn.VpnPermissionRequiredException

import kotlinx.coroutines.launch

class ImportActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any setup step runs; being lateinit, any access before that
     * throws.
     */
    private lateinit var binding: ActivityImportBinding
    /**
     * Built in setupRecyclerView, which onCreate calls before observeState, so the state collector
     * always finds an adapter to submit lists to.
     */
    private lateinit var expandableAdapter: ExpandableSubscriptionAdapter
    /**
     * Holds a connect request that failed for lack of VPN permission, so that it can be replayed
     * once the system permission screen returns; onActivityResult clears it whether permission was
     * granted or denied.
     */
    private var pendingVpnConnect: ExpandableImportViewModel.Effect.VpnConnect? = null

    /**
     * Created on first use and given only the application context, not this activity.
     */
    private val vpnConnector: SubscriptionVpnConnector by lazy {
        SubscriptionVpnConnector(applicationContext)
    }

    /**
     * viewModels calls this factory only when no instance exists yet for this activity, so the
     * locator-provided repository, logger, config builder and preferences are wired once per view
     * model and survive configuration changes.
     */
    private val viewModel: ExpandableImportViewModel by viewModels {
        ExpandableViewModelFactory(
            SubscriptionServiceLocator.provideRepository(applicationContext),
            SubscriptionServiceLocator.provideLogger(),
            SubscriptionServiceLocator.provideConfigBuilder(),
            SubscriptionServiceLocator.provideUserPreferences(applicationContext)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityImportBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // The order matters: the adapter must exist before observeState starts submitting lists,
        // and the listeners read viewModel.uiState directly.
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        observeState()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar)
        supportActionBar?.apply {
            // Убираем заголовок
            setDisplayShowTitleEnabled(false)
        }
        // The toolbar's navigation icon behaves like the system back action.
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    private fun setupRecyclerView() {
        // Most row callbacks go straight to the view model. The delete callback first asks for
        // confirmation, and the promo banner callback opens a link. The toggle callback's second
        // argument is dropped, so only the subscription id reaches toggleSubscription.
        expandableAdapter = ExpandableSubscriptionAdapter(
            onSubscriptionToggle = { id, _ -> viewModel.toggleSubscription(id) },
            onNodeSelect = { node -> viewModel.selectNode(node) },
            onSubscriptionRefresh = { id -> viewModel.refreshSubscription(id) },
            onSubscriptionDelete = { id -> showDeleteConfirmation(id) },
            onSubscriptionPing = { id -> viewModel.measurePing(id) },
            onPromoBannerClick = { telegramUrl -> openTelegramBot(telegramUrl) }
        )
        
        binding.locationsRecyclerView.apply {
            layoutManager = LinearLayoutManager(this@ImportActivity)
            adapter = expandableAdapter
            // Tells RecyclerView that item changes do not alter the list's own size, so it can
            // skip relayout of its parent on updates.
            setHasFixedSize(true)
        }
    }

    private fun setupListeners() {
        binding.buttonLogs.setOnClickListener {
            LogsActivity.start(this)
        }

        binding.buttonAddFromClipboard.setOnClickListener {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (clipboard.hasPrimaryClip()) {
                // Only the first clip item is read, coerced to text and trimmed. If that item
                // yields no text, clipData is null and the click does nothing at all.
                val clipData = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim()
                if (clipData != null) {
                    // Trimming happens first, so whitespace-only content counts as blank. For
                    // example, "  \n" becomes "" and gets this toast instead of an import.
                    if (!clipData.isBlank()) {
                        // Логируем URL для диагностики
                        SubscriptionServiceLocator.provideLogger().logInfo("Импорт подписки из буфера: ${clipData.take(50)}...")
                        // The import runs inside the view model; this listener does not wait for
                        // it or check its result.
                        viewModel.import(clipData)
                    } else {
                        Toast.makeText(this, "Буфер обмена пуст или содержит пустую строку", Toast.LENGTH_SHORT).show()
                    }
                }
            } else {
                Toast.makeText(this, "Буфер обмена пуст", Toast.LENGTH_SHORT).show()
            }
        }

        binding.buttonConnect.setOnClickListener {
            // The label doubles as the connection state. updateConnectionStatus writes one of
            // three labels, and this listener branches on them. Disconnect also matches the
            // R.string.disconnect resource, so either form of the label triggers it.
            val currentButtonText = binding.buttonConnect.text.toString()
            
            // Проверяем по тексту кнопки, покрайней мере для отключения
            if (currentButtonText.equals("ОТКЛЮЧИТЬСЯ", ignoreCase = true) || 
                currentButtonText.equals(getString(R.string.disconnect), ignoreCase = true)) {
                viewModel.disconnect()
            } else if (currentButtonText.equals("Подключение...", ignoreCase = true)) {
                // Игнорируем нажатия во время подключения
                return@setOnClickListener
            } else {
                // Reads the current state snapshot synchronously. The selected id must still match
                // a LocationNode in items. If it does not, for example because the node is no
                // longer listed, the click falls back to connectToSavedNodeIfAvailable, just as it
                // does when nothing is selected.
                val selectedNodeId = viewModel.uiState.value.selectedNodeId
                if (selectedNodeId != null) {
                    val node = viewModel.uiState.value.items
                        .filterIsInstance<ExpandableSubscriptionItem.LocationNode>()
                        .find { it.nodeId == selectedNodeId }
                    if (node != null) {
                        viewModel.connectToNode(node)
                    } else {
                        viewModel.connectToSavedNodeIfAvailable()
                    }
                } else {
                    viewModel.connectToSavedNodeIfAvailable()
                }
            }
        }
    }

    private fun observeState() {
        lifecycleScope.launch {
            // repeatOnLifecycle cancels both collectors when the activity drops below STARTED and
            // restarts them when it returns, so views are not touched while the activity is
            // stopped.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Observe UI state
                launch {
                    // Each emission redraws the whole screen from one state: progress, list
                    // contents, button enablement and the visibility of the empty view and the
                    // list.
                    viewModel.uiState.collect { state ->
                        // Loading
                        binding.progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
                        // Disabled during loading, so this button cannot start a second import
                        // while one is in progress.
                        binding.buttonAddFromClipboard.isEnabled = !state.isLoading
                        
                        // Update expandable adapter
                        expandableAdapter.submitList(state.items)
                        
                        // The empty view depends only on subscription headers, while the list
                        // shows if there is any header or promo banner. With only a banner and no
                        // loading, both the empty view and the list are visible.
                        val hasSubscriptions = state.items.any { it is ExpandableSubscriptionItem.SubscriptionHeader }
                        val hasPromoBanner = state.items.any { it is ExpandableSubscriptionItem.PromoBannerItem }
                        
                        // Кнопка всегда включена - пользователь может попробовать подключиться в любой момент
                        binding.buttonConnect.isEnabled = true
                        
                        // Logged on every state emission, so the log records each redraw with its
                        // item count.
                        SubscriptionServiceLocator.provideLogger().logInfo("UI State: hasSubscriptions=$hasSubscriptions, hasPromoBanner=$hasPromoBanner, buttonEnabled=${binding.buttonConnect.isEnabled}, itemsCount=${state.items.size}")
                        
                        // Empty state - показываем только если нет подписок и не идет загрузка
                        binding.emptyStateView.visibility = if (
                            !hasSubscriptions && !state.isLoading
                        ) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                        binding.locationsRecyclerView.visibility = if (hasSubscriptions || hasPromoBanner) View.VISIBLE else View.GONE
                        
                        // Error
                        state.errorMessage?.let { error ->
                            Snackbar.make(binding.root, error, Snackbar.LENGTH_LONG).show()
                        }
                    }
                }
                
                // Observe effects
                launch {
                    // Effects are one-off events, handled separately from state; each one is
                    // logged before it is dispatched.
                    viewModel.effect.collect { effect ->
                        SubscriptionServiceLocator.provideLogger().logInfo("Получен эффект: $effect")
                        // Effect types not matched below fall into else and are dropped without
                        // any visible reaction.
                        when (effect) {
                            is ExpandableImportViewModel.Effect.ImportSuccess -> {
                                handleImportSuccess(effect)
                            }
                            
                            is ExpandableImportViewModel.Effect.ConnectionStatus -> {
                                updateConnectionStatus(effect)
                            }
                            
                            is ExpandableImportViewModel.Effect.VpnConnect -> {
                                handleVpnConnect(effect)
                            }
                            
                            is ExpandableImportViewModel.Effect.VpnDisconnect -> {
                                handleVpnDisconnect(effect)
                            }
                            
                            is ExpandableImportViewModel.Effect.SubscriptionDeleted -> {
                                Snackbar.make(binding.root, "Подписка успешно удалена", Snackbar.LENGTH_LONG).show()
                            }
                            
                            is ExpandableImportViewModel.Effect.SubscriptionRefreshed -> {
                                // The count comes from the refresh result. For example, a result
                                // with nodeCount 12 shows "Подписка обновлена: 12 локаций".
                                Snackbar.make(binding.root, "Подписка обновлена: ${effect.result.nodeCount} локаций", Snackbar.LENGTH_LONG).show()
                            }
                            
                            is ExpandableImportViewModel.Effect.ShowError -> {
                                Snackbar.make(binding.root, effect.message, Snackbar.LENGTH_LONG).show()
                            }
                            
                            is ExpandableImportViewModel.Effect.NodePingUpdated -> {
                                // Обновляем пинг в адаптере
                                expandableAdapter.updateNodePing(effect.nodeId, effect.pingMs)
                            }
                            
                            else -> {
                                // Ignore other effects
                            }
                        }
                    }
                }
            }
        }
    }
    
    private fun handleImportSuccess(effect: ExpandableImportViewModel.Effect.ImportSuccess) {
        Snackbar.make(
            binding.root,
            "Импорт завершен: ${effect.result.nodeCount} локаций",
            Snackbar.LENGTH_LONG
        ).show()
    }
    
    /**
     * Maps the three status strings to button labels; any other status leaves the label as it is.
     * The labels written here are exactly the ones the connect listener compares against, so
     * changing one side means changing the other.
     */
    private fun updateConnectionStatus(effect: ExpandableImportViewModel.Effect.ConnectionStatus) {
        SubscriptionServiceLocator.provideLogger().logInfo("Обновление состояния кнопки: ${effect.status}")
        when (effect.status) {
            "connected" -> {
                binding.buttonConnect.text = "ОТКЛЮЧИТЬСЯ"
                binding.buttonConnect.isEnabled = true
                SubscriptionServiceLocator.provideLogger().logInfo("Кнопка установлена в состояние: ОТКЛЮЧИТЬСЯ")
            }

            "connecting" -> {
                // The button stays enabled while connecting. Clicks are instead swallowed by the
                // listener's check for this label.
                binding.buttonConnect.text = "Подключение..."
                binding.buttonConnect.isEnabled = true
                SubscriptionServiceLocator.provideLogger().logInfo("Кнопка установлена в состояние: Подключение...")
            }

            "disconnected" -> {
                binding.buttonConnect.text = "ПОДКЛЮЧИТЬСЯ"
                binding.buttonConnect.isEnabled = true
                SubscriptionServiceLocator.provideLogger().logInfo("Кнопка установлена в состояние: ПОДКЛЮЧИТЬСЯ")
            }
        }
    }
    
    /**
     * Runs in lifecycleScope, so the connect is tied to this activity's lifetime. Success is
     * reported through onVpnConnected. A VpnPermissionRequiredException stores the effect and
     * launches the system permission intent. Any other failure shows its message and reports
     * onVpnConnectionFailed.
     */
    private fun handleVpnConnect(effect: ExpandableImportViewModel.Effect.VpnConnect) {
        lifecycleScope.launch {
            runCatching {
                vpnConnector.connect(
                    subscriptionId = effect.subscriptionId,
                    nodeId = effect.nodeId,
                    nodeName = effect.nodeName,
                    host = effect.host,
                    configJson = effect.configJson
                )
                viewModel.onVpnConnected()
            }.onFailure { error ->
                if (error is VpnPermissionRequiredException) {
                    // Stored before the permission screen is launched, so onActivityResult can
                    // replay exactly this request with the same node and config.
                    pendingVpnConnect = effect
                    startActivityForResult(error.permissionIntent, REQUEST_CODE_VPN_PERMISSION)
                } else {
                    Snackbar.make(
                        binding.root,
                        "Ошибка подключения: ${error.message}",
                        Snackbar.LENGTH_LONG
                    ).show()
                    viewModel.onVpnConnectionFailed()
                }
            }
        }
    }
    
    /**
     * A failure here only shows a snackbar; the view model is not notified either way.
     */
    private fun handleVpnDisconnect(effect: ExpandableImportViewModel.Effect.VpnDisconnect) {
        lifecycleScope.launch {
            runCatching {
                // A null subscription id stops whatever tunnel runs.
                vpnConnector.disconnect(effect.subscriptionId)
            }.onFailure { error ->
                Snackbar.make(
                    binding.root,
                    "Ошибка отключения: ${error.message}",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }
    
    /**
     * Only the positive button deletes; the negative button just dismisses the dialog.
     */
    private fun showDeleteConfirmation(subscriptionId: Long) {
        AlertDialog.Builder(this)
            .setTitle("Удалить подписку")
            .setMessage("Вы уверены, что хотите удалить эту подписку? Все локации будут удалены.")
            .setPositiveButton("Удалить") { _, _ ->
                viewModel.deleteSubscription(subscriptionId)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
    
    /**
     * Acts only on the VPN permission request code; every result is still passed to super first.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        if (requestCode == REQUEST_CODE_VPN_PERMISSION) {
            if (resultCode == Activity.RESULT_OK) {
                // Permission granted, retry connection
                pendingVpnConnect?.let { effect ->
                    handleVpnConnect(effect)
                    // Cleared so that a later result with the same request code does not replay
                    // the same request.
                    pendingVpnConnect = null
                }
            } else {
                // Permission denied
                Snackbar.make(
                    binding.root,
                    "Для подключения к VPN необходимо разрешение",
                    Snackbar.LENGTH_LONG
                ).show()
                // A denial is reported as a failed connection, so the view model learns that the
                // connect did not happen.
                viewModel.onVpnConnectionFailed()
                pendingVpnConnect = null
            }
        }
    }
    
    companion object {
        /**
         * The value only has to differ from other request codes whose results this activity
         * handles.
         */
        private const val REQUEST_CODE_VPN_PERMISSION = 100
    }
    
    /**
     * Any exception while starting the view intent is caught and shown as a toast, for example
     * when no installed app can open the link.
     */
    private fun openTelegramBot(telegramUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(telegramUrl))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Не удалось открыть Telegram", Toast.LENGTH_SHORT).show()
        }
    }
}
