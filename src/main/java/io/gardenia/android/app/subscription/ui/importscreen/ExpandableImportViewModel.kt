/*
 * Drives the subscription import screen by holding a StateFlow of list items (subscription
 * headers, location nodes and an optional promo banner) and a SharedFlow of one-off effects that
 * the UI reacts to. On creation it restores the saved node and then collects the repository's
 * subscriptions for as long as viewModelScope lives. User actions such as toggling, selecting,
 * pinging or deleting either patch items in place or rebuild them through
 * ExpandableSubscriptionManager, using the current ping maps. For connections, this class builds
 * the config and emits VpnConnect or VpnDisconnect, and the screen reports the outcome back
 * through onVpnConnected or onVpnConnectionFailed, which moves currentConnectionStatus between
 * "connecting", "connected" and "disconnected". Selection is held in selectedNodeId, the manager,
 * uiState and UserPreferences, and selectNode writes all four.
 */
package io.gardenia.android.app.subscription.ui.importscreen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.gardenia.android.app.subscription.data.SubscriptionRepository
import io.gardenia.android.app.subscription.data.UserPreferences
import io.gardenia.android.app.subscription.domain.PingMeasurer
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import java.util.Collections
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * ViewModel для системы разворачиваемых подписок
 */
class ExpandableImportViewModel(
    private val repository: SubscriptionRepository,
    internal val logger: SubscriptionLogger,
    private val configBuilder: XrayConfigBuilder,
    internal val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * One-off events for the screen. They travel through a SharedFlow without replay, so an event
     * emitted while nothing collects is lost rather than queued.
     */
    sealed interface Effect {
        data class ImportSuccess(val result: SubscriptionRepository.ImportResult) : Effect
        data class SubscriptionRefreshed(val result: SubscriptionRepository.ImportResult) : Effect
        data class PingStarted(val subscriptionId: Long) : Effect
        /**
         * A null pingMs is stored as is in the matching row, with hasPingAttempted set, so the row
         * can tell a tried node from an untried one.
         */
        data class NodePingUpdated(val nodeId: Long, val pingMs: Long?) : Effect
        data class PingCompleted(val subscriptionId: Long, val results: List<PingMeasurer.PingResult>) : Effect
        /**
         * configJson comes from XrayConfigBuilder.build on the node entity loaded from the
         * repository, not from the UI row.
         */
        data class VpnConnect(
            val subscriptionId: Long,
            val nodeId: Long,
            val nodeName: String,
            val host: String,
            val configJson: String
        ) : Effect
        /**
         * Every emitter in this class passes null here.
         */
        data class VpnDisconnect(val subscriptionId: Long?) : Effect
        data class ShowError(val message: String) : Effect
        data class SubscriptionDeleted(val subscriptionId: Long) : Effect
        data class ConnectionStatus(val status: String) : Effect // "connecting", "connected", "disconnected"
    }

    /**
     * Holds expand and selection state and turns subscriptions plus the ping maps into the flat
     * item list. It is created here, so its state lives exactly as long as this ViewModel.
     */
    internal val expandableManager = ExpandableSubscriptionManager(configBuilder)
    internal val pingMeasurer = PingMeasurer()
    
    /**
     * Internal so that helpers given this ViewModel (the collector and PingJob) can write it.
     * Every write in this class goes through update, which reruns its lambda when another writer
     * got in first, so log lines inside a lambda may repeat.
     */
    internal val _uiState = MutableStateFlow(ExpandableSubscriptionState())
    val uiState: StateFlow<ExpandableSubscriptionState> = _uiState.asStateFlow()

    /**
     * A default MutableSharedFlow has no replay and no buffer. emit suspends until every current
     * collector has taken the value, and returns at once when there are no collectors.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect: SharedFlow<Effect> = _effect.asSharedFlow()

    /**
     * Private mirror of the chosen node id. deleteSubscription reads it to find the active row
     * among the LocationNode items.
     */
    private var selectedNodeId: Long? = null
    /**
     * Always one of "disconnected", "connecting" or "connected". Only onVpnConnected sets
     * "connected", so that value follows what the VPN layer reports rather than the VpnConnect
     * emission.
     */
    var currentConnectionStatus: String = "disconnected"
        private set
    /**
     * Ping time per node id, and values may be null. It is passed with the two sets below to
     * buildExpandableItems, so a full rebuild can carry ping data into the new rows.
     */
    internal val pingResults = mutableMapOf<Long, Long?>()
    /**
     * Ids of nodes being measured. measurePing adds a subscription's ids before launching jobs,
     * and its failure path removes them again.
     */
    internal val pingMeasuringNodes = mutableSetOf<Long>()
    /**
     * Passed to buildExpandableItems alongside pingResults and pingMeasuringNodes.
     */
    internal val pingAttemptedNodes = mutableSetOf<Long>()

    init {
        // Runs during construction, so restoring and collecting start as soon as the ViewModel
        // exists.
        loadExistingSubscriptions()
    }
    
    /**
     * Загружает существующие подписки при запуске приложения
     */
    private fun loadExistingSubscriptions() {
        // Восстанавливаем выбранную ноду из сохраненных настроек
        restoreSelectedNode()
        // Затем загружаем подписки
        loadAllSubscriptions()
    }
    
    /**
     * Восстанавливает выбранную ноду из сохраненных настроек
     */
    private fun restoreSelectedNode() {
        // Runs before loadAllSubscriptions starts collecting, so the manager and uiState already
        // carry the saved selection when the first list is built. With no saved node, nothing
        // changes and the selection stays null.
        val savedNode = userPreferences.getSelectedNode()
        if (savedNode != null) {
            selectedNodeId = savedNode.nodeId
            expandableManager.selectNode(savedNode.nodeId)
            logger.logInfo("Восстановлена выбранная нода: ${savedNode.nodeName}")
            _uiState.update { state ->
                state.copy(selectedNodeId = savedNode.nodeId)
            }
        }
    }

    /**
     * Вызывается при попытке подключения без выбранной подписки
     */
    fun onConnectAttemptWithoutNode() {
        // The banner is wanted when there are no headers, or when every header has status
        // "expired". Example: one expired header plus one header with any other status gives
        // hasValidSubscriptions true, so no banner. An empty list gives hasSubscriptions false, so
        // a banner. connectAttempted is set on every path.
        _uiState.update { state ->
            // Используем актуальное состояние из flow
            val hasSubscriptions = state.items.filterIsInstance<ExpandableSubscriptionItem.SubscriptionHeader>().isNotEmpty()
            val hasValidSubscriptions = state.items.filterIsInstance<ExpandableSubscriptionItem.SubscriptionHeader>().any { 
                it.status != "expired" 
            }
            
            val shouldShowBanner = !(hasSubscriptions && hasValidSubscriptions)
            
            logger.logInfo("Connect attempt - hasSubscriptions: $hasSubscriptions, hasValidSubscriptions: $hasValidSubscriptions, shouldShowBanner: $shouldShowBanner")
            
            if (shouldShowBanner) {
                // Проверяем, не добавлен ли уже промо-баннер
                val hasPromoBanner = state.items.any { it is ExpandableSubscriptionItem.PromoBannerItem }
                
                // The banner goes in at index 0 at most once. A later call finds it and only sets
                // connectAttempted.
                if (!hasPromoBanner) {
                    // Добавляем промо-баннер
                    val promoBanner = ExpandableSubscriptionItem.PromoBannerItem(
                        id = "telegram_bot_promo",
                        title = "Нет подписки?",
                        description = "Получите в Telegram",
                        buttonText = "Открыть",
                        telegramUrl = "https://t.me/example_promo_helper?start=android"
                    )
                    
                    val newItems = state.items.toMutableList()
                    newItems.add(0, promoBanner) // Добавляем в начало
                    
                    state.copy(
                        items = newItems,
                        connectAttempted = true,
                        bannerVisible = true
                    )
                } else {
                    state.copy(connectAttempted = true)
                }
            } else {
                state.copy(connectAttempted = true)
            }
        }
    }
    
    /**
     * Вызывается при неудачном подключении и показывает баннер
     */
    private fun showPromoBannerOnFailure() {
        // Same insertion as in onConnectAttemptWithoutNode, but with no subscription checks and
        // without touching connectAttempted. Returning the state unchanged leaves the flow value
        // as it was.
        _uiState.update { state ->
            // Проверяем, не добавлен ли уже промо-баннер
            val hasPromoBanner = state.items.any { it is ExpandableSubscriptionItem.PromoBannerItem }
            
            if (!hasPromoBanner) {
                // Добавляем промо-баннер
                val promoBanner = ExpandableSubscriptionItem.PromoBannerItem(
                    id = "telegram_bot_promo",
                    title = "Нет подписки?",
                    description = "Получите в Telegram",
                    buttonText = "Открыть",
                    telegramUrl = "https://t.me/example_promo_helper?start=android"
                )
                
                val newItems = state.items.toMutableList()
                newItems.add(0, promoBanner) // Добавляем в начало
                
                state.copy(
                    items = newItems,
                    bannerVisible = true
                )
            } else {
                state
            }
        }
    }

    /**
     * Загружает все подписки
     */
    private fun loadAllSubscriptions() {
        // Runs in its own coroutine, so init returns before any subscription arrives. The
        // collector gets this ViewModel and works through its internal fields.
        viewModelScope.launch {
            // This collection lasts as long as viewModelScope. Every repository emission rebuilds
            // the subscription rows; only a shown promo banner is kept.
            repository.observeAllSubscriptions().collect(LoadAllSubscriptionsCollector(this@ExpandableImportViewModel))
        }
    }

    /**
     * Импортирует новую подписку
     */
    fun import(url: String) {
        // isLoading is raised and any earlier errorMessage cleared before the repository call. On
        // failure the banner is added first, then the message is stored in errorMessage instead of
        // being emitted as ShowError.
        viewModelScope.launch {
            _uiState.update { state -> 
                state.copy(isLoading = true, errorMessage = null)
            }
            
            try {
                val result = repository.importSubscription(url)
                logger.logInfo("Импорт завершен: ${result.nodeCount} нод")
                // Suspends until every current collector has taken the effect.
                _effect.emit(Effect.ImportSuccess(result))
                
            } catch (e: Throwable) {
                logger.logError("Ошибка импорта", e)
                // Показываем баннер при неудачном импорте
                showPromoBannerOnFailure()
                _uiState.update { state ->
                    state.copy(isLoading = false, errorMessage = "Ошибка импорта: ${e.message}")
                }
            }
        }
    }

    /**
     * Переключает раскрытие/сворачивание подписки
     */
    fun toggleSubscription(subscriptionId: Long) {
        // The manager returns the new expanded flag. The list is rebuilt in a launched coroutine,
        // so uiState changes only after this method has returned.
        val isExpanded = expandableManager.toggleSubscription(subscriptionId)
        logger.logInfo("Подписка $subscriptionId ${if (isExpanded) "развернута" else "свернута"}")
        refreshExpandableItems()
    }

    /**
     * Выбирает ноду (локация)
     */
    fun selectNode(node: ExpandableSubscriptionItem.LocationNode) {
        // Order: manager, field, preferences, uiState, then an item rebuild.
        // uiState.selectedNodeId is therefore current at once, while the rows follow
        // asynchronously.
        expandableManager.selectNode(node.nodeId)
        selectedNodeId = node.nodeId
        logger.logInfo("Выбрана нода: ${node.name}")
        
        // Сохраняем выбранную ноду в настройках
        val selectedNode = UserPreferences.SelectedNode(
            subscriptionId = node.subscriptionId,
            nodeId = node.nodeId,
            nodeName = node.name,
            host = node.host,
            configJson = node.configJson
        )
        // Of this saved record, this class later reads back only subscriptionId, nodeId and
        // nodeName. Host and config are taken again from the repository at connect time.
        userPreferences.saveSelectedNode(selectedNode)
        logger.logInfo("Сохранена выбранная нода в настройках: ${node.name}")
        
        _uiState.update { state ->
            state.copy(selectedNodeId = node.nodeId)
        }
        refreshExpandableItems()
        
        // Выбор ноды не подключает автоматически
    }

    /**
     * Подключается к ноде
     */
    fun connectToNode(node: ExpandableSubscriptionItem.LocationNode) {
        // Status turns to "connecting" before the lookup. The node is then reloaded from the
        // repository and its config rebuilt, so the row's own configJson is not used.
        viewModelScope.launch {
            logger.logInfo("Подключение к ноде: ${node.name}")
            currentConnectionStatus = "connecting"
            _effect.emit(Effect.ConnectionStatus("connecting"))
            
            try {
                // A missing node is raised as an exception, so it takes the same error path as a
                // failed config build.
                val nodeEntity = repository.getNode(node.nodeId) ?: throw IllegalStateException("Node not found")
                val configJson = configBuilder.build(nodeEntity)
                
                _effect.emit(
                    Effect.VpnConnect(
                        subscriptionId = node.subscriptionId,
                        nodeId = node.nodeId,
                        nodeName = node.name,
                        host = nodeEntity.host,
                        configJson = configJson
                    )
                )
                // Runs after VpnConnect has been emitted. If it throws, the screen receives
                // VpnConnect followed by ShowError and "disconnected".
                repository.setActiveNode(node.subscriptionId, node.nodeId)
                
            } catch (e: Throwable) {
                logger.logError("Ошибка подключения к ноде", e)
                currentConnectionStatus = "disconnected"
                _effect.emit(Effect.ShowError("Ошибка подключения: ${e.message}"))
                _effect.emit(Effect.ConnectionStatus("disconnected"))
            }
        }
    }

    /**
     * Отключается от VPN
     */
    fun disconnect() {
        // The status is set locally without waiting for the VPN layer. A later
        // onVpnConnectionFailed may emit "disconnected" again.
        viewModelScope.launch {
            logger.logInfo("Отключение от VPN")
            currentConnectionStatus = "disconnected"
            _effect.emit(Effect.VpnDisconnect(null))
            _effect.emit(Effect.ConnectionStatus("disconnected"))
        }
    }

    /**
     * Обновляет подписку
     */
    fun refreshSubscription(subscriptionId: Long) {
        // isLoading is cleared after the try/catch, so it drops on success and failure alike.
        // Errors go out as ShowError, not through errorMessage.
        viewModelScope.launch {
            _uiState.update { state -> state.copy(isLoading = true) }
            
            try {
                val result = repository.refreshSubscription(subscriptionId)
                logger.logInfo("Подписка обновлена: ${result.nodeCount} нод")
                _effect.emit(Effect.SubscriptionRefreshed(result))
                
            } catch (e: Throwable) {
                logger.logError("Ошибка обновления подписки", e)
                _effect.emit(Effect.ShowError("Ошибка обновления: ${e.message}"))
            }
            
            _uiState.update { state -> state.copy(isLoading = false) }
        }
    }

    /**
     * Удаляет подписку
     */
    fun deleteSubscription(subscriptionId: Long) {
        // Steps run in order: clear a matching saved selection, disconnect if needed, delete in
        // the repository, then emit SubscriptionDeleted. If the delete throws, the earlier steps
        // stay done and only ShowError follows.
        viewModelScope.launch {
            try {
                // Сначала очищаем сохраненную ноду ТОЛЬКО если она принадлежит удаляемой подписке
                val savedNode = userPreferences.getSelectedNode()
                // A saved node that belongs to another subscription is kept, so deleting an
                // unrelated subscription leaves the selection alone.
                if (savedNode != null && savedNode.subscriptionId == subscriptionId) {
                    userPreferences.clearSelectedNode()
                    selectedNodeId = null
                    logger.logInfo("Очищена сохраненная нода при удалении подписки $subscriptionId")
                }
                
                // Проверяем, была ли выбрана нода этой подписки для подключения
                val wasConnectedToThisSubscription = if (currentConnectionStatus == "connected" || currentConnectionStatus == "connecting") {
                    // Проверяем, принадлежит ли активная нода этой подписке
                    // selectedNodeId may already be null from the clear above. In that case this
                    // lookup finds nothing, and the check relies on the saved node alone.
                    val activeNodeFromUI = _uiState.value.items
                        .filterIsInstance<ExpandableSubscriptionItem.LocationNode>()
                        .find { it.nodeId == selectedNodeId }
                    
                    // Example: with status "connected" and the saved node in subscription 7,
                    // deleting 7 is true by the first operand. With status "disconnected" the
                    // check is skipped and the result is false.
                    savedNode?.subscriptionId == subscriptionId || 
                    activeNodeFromUI?.subscriptionId == subscriptionId
                } else false
                
                // Если была выбрана нода этой подписки, отключаемся
                if (wasConnectedToThisSubscription) {
                    currentConnectionStatus = "disconnected"
                    // The disconnect effects go out before the repository delete, so the VPN is
                    // told to stop even if the delete later fails.
                    _effect.emit(Effect.VpnDisconnect(null))
                    _effect.emit(Effect.ConnectionStatus("disconnected"))
                    logger.logInfo("Отключен VPN при удалении подписки с активной нодой")
                }
                
                repository.deleteSubscription(subscriptionId)
                logger.logInfo("Подписка $subscriptionId удалена")
                
                // Отправляем событие об удалении подписки
                _effect.emit(Effect.SubscriptionDeleted(subscriptionId))
                
            } catch (e: Throwable) {
                logger.logError("Ошибка удаления подписки", e)
                _effect.emit(Effect.ShowError("Ошибка удаления: ${e.message}"))
            }
        }
    }
    
    /**
     * Обновляет список элементов
     */
    private fun refreshExpandableItems() {
        // Reloads every subscription with its nodes and rebuilds all non-banner rows. In-place
        // ping patches from updateNodePing are replaced by whatever the maps hold at that moment.
        // Each call launches a new coroutine, so two quick calls may finish in either order, and
        // the last one to finish wins.
        viewModelScope.launch {
            val subscriptions = repository.getAllSubscriptions()
            val expandableItems = expandableManager.buildExpandableItems(
                subscriptions.map { it.subscription to it.nodes }, 
                pingResults, 
                pingMeasuringNodes, 
                pingAttemptedNodes
            )
            // A shown promo banner stays at the top of the rebuilt list.
            _uiState.update { state ->
                state.copy(items = state.items.filterIsInstance<ExpandableSubscriptionItem.PromoBannerItem>() + expandableItems)
            }
        }
    }

    /**
     * Обновляет состояние пинга для конкретной ноды
     */
    internal suspend fun updateNodePing(nodeId: Long, pingMs: Long?) {
        // Patches only the matching LocationNode row and leaves pingResults and the sets
        // untouched, so keeping those in step is up to the caller. If no row has this id, the
        // items are unchanged but the effect is still emitted.
        logger.logInfo("@@@ updateNodePing: начинаю обновление ноды $nodeId с пингом $pingMs")
        // Обновляем напрямую состояние, а не перестраиваем список
        _uiState.update { state ->
            val updatedItems = state.items.map { item ->
                if (item is ExpandableSubscriptionItem.LocationNode && item.nodeId == nodeId) {
                    logger.logInfo("@@@ updateNodePing: найдена нода $nodeId, обновляю")
                    item.copy(
                        pingMs = pingMs,
                        isPingMeasuring = false, // Сброс isMeasuring
                        hasPingAttempted = true
                    )
                } else {
                    item
                }
            }
            state.copy(items = updatedItems)
        }
        logger.logInfo("@@@ updateNodePing: эмичу эффект NodePingUpdated для ноды $nodeId")
        _effect.emit(Effect.NodePingUpdated(nodeId, pingMs))
        logger.logInfo("@@@ updateNodePing: эффект отправлен для ноды $nodeId")
    }

    /**
     * Marks the rows of the given ids as measuring. Ids with no LocationNode row in items are
     * simply skipped.
     */
    private fun setNodesMeasuring(nodeIds: List<Long>) {
        _uiState.update { state ->
            val updatedItems = state.items.map { item ->
                if (item is ExpandableSubscriptionItem.LocationNode && nodeIds.contains(item.nodeId)) {
                    item.copy(isPingMeasuring = true)
                } else {
                    item
                }
            }
            state.copy(items = updatedItems)
        }
    }

    /**
     * Сворачивает все подписки
     */
    fun collapseAll() {
        // The manager changes at once, while the list follows through the asynchronous rebuild.
        expandableManager.collapseAll()
        refreshExpandableItems()
    }

    /**
     * Разворачивает все подписки
     */
    fun expandAll() {
        // Needs the subscription ids, so it reads the repository first and rebuilds only after the
        // manager has them.
        viewModelScope.launch {
            val subscriptions = repository.getAllSubscriptions()
            expandableManager.expandAll(subscriptions.map { it.subscription.id })
            refreshExpandableItems()
        }
    }
    
    /**
     * Вызывается когда VPN успешно подключен
     */
    fun onVpnConnected() {
        // Called by the screen once the VPN is up. The status changes in memory and goes out as an
        // effect, and nothing is written to the repository.
        viewModelScope.launch {
            currentConnectionStatus = "connected"
            logger.logInfo("VPN подключен, обновляем статус кнопки на 'connected'")
            _effect.emit(Effect.ConnectionStatus("connected"))
        }
    }
    
    /**
     * Вызывается когда VPN отключен или произошла ошибка
     */
    fun onVpnConnectionFailed() {
        // Used both for a normal disconnect and for a failure, so both end in the same
        // "disconnected" state.
        viewModelScope.launch {
            currentConnectionStatus = "disconnected"
            logger.logInfo("VPN отключен/ошибка, обновляем статус кнопки на 'disconnected'")
            _effect.emit(Effect.ConnectionStatus("disconnected"))
        }
    }
    
    /**
     * Измеряет пинг для всех нод в подписке
     */
    fun measurePing(subscriptionId: Long) {
        // nodeIds is declared outside the try so the catch can undo exactly the ids it added. If
        // the lookup itself fails, nodeIds is still empty and nothing is removed. Example: a
        // subscription with 3 nodes adds 3 ids, marks 3 rows, launches 3 child jobs, and emits
        // PingCompleted only after all 3 joins.
        viewModelScope.launch {
            logger.logInfo("Начинаем измерение пинга для подписки $subscriptionId")
            var nodeIds = emptyList<Long>()
            try {
                // Получаем все ноды из подписки
                val subscriptions = repository.getAllSubscriptions()
                val sub = subscriptions.find { it.subscription.id == subscriptionId }
                    ?: throw IllegalStateException("Subscription not found")
                
                val nodes = sub.nodes
                
                logger.logInfo("Найдено ${nodes.size} нод для измерения пинга")
                
                // Устанавливаем состояние загрузки и начало измерения
                nodeIds = nodes.map { it.id }
                nodeIds.forEach { pingMeasuringNodes.add(it) }
                setNodesMeasuring(nodeIds)
                _effect.emit(Effect.PingStarted(subscriptionId))
                
                // Измеряем пинг для каждой ноды
                val nodeHostPorts = nodes.map { Triple(it.id, it.host, it.port) }
                // Используем thread-safe список для результатов
                val results = Collections.synchronizedList(mutableListOf<PingMeasurer.PingResult>())
                
                // Запускаем параллельно все ping-запросы
                val jobs = nodeHostPorts.map { (nodeId, host, port) ->
                    launch {
                        logger.logInfo("@@@ Измеряем пинг для ноды $nodeId (${host}:${port})")
                        // PingJob receives this ViewModel and the shared results list. The jobs
                        // are children of this coroutine, so they run side by side, and the joins
                        // below wait for each of them.
                        PingJob(this@ExpandableImportViewModel, nodeId, port, host, results).run()
                    }
                }
                // Ждём завершения всех
                jobs.forEach { it.join() }
                
                // Эмитим PingCompleted с результатами
                _effect.emit(Effect.PingCompleted(subscriptionId, results))
                logger.logInfo("Измерение пинга завершено для подписки $subscriptionId")
                
            } catch (e: Throwable) {
                logger.logError("Ошибка измерения пинга", e)
                // Only this subscription's nodes stop measuring; other measurements go on.
                pingMeasuringNodes.removeAll(nodeIds.toSet())
                // The rebuild picks up the reduced measuring set, so these rows stop showing as
                // measuring.
                refreshExpandableItems()
                _effect.emit(Effect.ShowError("Ошибка измерения пинга: ${e.message}"))
            }
        }
    }
    
    /**
     * Three paths. With no saved node, it falls back to the no-node handling. A saved node visible
     * in the list goes through connectToNode. Otherwise the node is loaded from the repository,
     * and a node that is gone clears the preference before the no-node handling.
     */
    fun connectToSavedNodeIfAvailable() {
        viewModelScope.launch {
            val savedNode = userPreferences.getSelectedNode()
            if (savedNode == null) {
                onConnectAttemptWithoutNode()
                return@launch
            }

            logger.logInfo("Подключение к сохраненной ноде: ${savedNode.nodeName}")

            val nodeUi = _uiState.value.items.filterIsInstance<ExpandableSubscriptionItem.LocationNode>()
                .find { it.nodeId == savedNode.nodeId }
            if (nodeUi != null) {
                // connectToNode launches its own coroutine, so this one ends here without waiting
                // for it.
                connectToNode(nodeUi)
                return@launch
            }

            try {
                val nodeEntity = repository.getNode(savedNode.nodeId)
                if (nodeEntity == null) {
                    userPreferences.clearSelectedNode()
                    logger.logInfo("Сохраненная нода не найдена, очищена из настроек")
                    onConnectAttemptWithoutNode()
                    return@launch
                }
                val configJson = configBuilder.build(nodeEntity)
                // On this path "connecting" is set only after the config is built, so a failed
                // build goes straight to ShowError and "disconnected" without a "connecting"
                // first.
                currentConnectionStatus = "connecting"
                _effect.emit(Effect.ConnectionStatus("connecting"))
                _effect.emit(
                    Effect.VpnConnect(
                        subscriptionId = savedNode.subscriptionId,
                        nodeId = savedNode.nodeId,
                        nodeName = savedNode.nodeName,
                        host = nodeEntity.host,
                        configJson = configJson
                    )
                )
                repository.setActiveNode(savedNode.subscriptionId, savedNode.nodeId)
            } catch (e: Throwable) {
                logger.logError("Ошибка подключения к сохраненной ноде", e)
                currentConnectionStatus = "disconnected"
                _effect.emit(Effect.ShowError("Ошибка подключения: ${e.message}"))
                _effect.emit(Effect.ConnectionStatus("disconnected"))
            }
        }
    }
}
