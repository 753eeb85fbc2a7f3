/*
 * Drives the subscription main screen. Two coroutines started in init collect the repository's
 * latest subscription and the logger's entries into one UiState StateFlow, and each copies in only
 * its own fields so neither overwrites the other. The last subscription seen is cached in
 * latestSubscription, which connect, refresh and disconnect read synchronously, replying with a
 * message instead of working when it is null. Those actions run repository calls in viewModelScope
 * and report results as one-shot Effect values, which reach the UI only if it is collecting effect
 * at the moment of emission.
 */
package io.gardenia.android.app.subscription.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.gardenia.android.app.subscription.data.SubscriptionRepository
import io.gardenia.android.app.subscription.data.local.NodeEntity
import io.gardenia.android.app.subscription.data.local.SubscriptionWithNodes
import io.gardenia.android.app.subscription.logging.SubscriptionLogLevel
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(
    private val repository: SubscriptionRepository,
    private val logger: SubscriptionLogger,
) : ViewModel() {

    data class UiState(
        val title: String? = null,
        val nodes: List<NodeItem> = emptyList(),
        val isLoading: Boolean = false,
        val activeNodeId: Long? = null,
        val subscriptionId: Long? = null,
        val logs: List<LogItem> = emptyList(),
    )

    data class NodeItem(
        val node: NodeEntity,
        val isActive: Boolean,
        val leadingIcon: String,
    )

    data class LogItem(
        val id: Long,
        val level: SubscriptionLogLevel,
        val message: String,
        val timestamp: Long,
        val details: String?,
    )

    /**
     * One-shot events for the UI, kept apart from UiState so they are not replayed when the screen
     * re-subscribes to state.
     */
    sealed interface Effect {
        data class Message(val text: String) : Effect
        /**
         * Carries the node details and the built config, so the receiver can start a connection
         * without reading UiState.
         */
        data class Connect(
            val subscriptionId: Long,
            val nodeId: Long,
            val nodeName: String,
            val host: String,
            val configJson: String,
        ) : Effect
        data class Disconnect(val subscriptionId: Long?) : Effect
    }

    private val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * With default arguments there is no replay and no buffer: emit suspends until current
     * subscribers take the value, and with no subscribers the value is dropped.
     */
    private val _effect = MutableSharedFlow<Effect>()
    val effect: SharedFlow<Effect> = _effect.asSharedFlow()

    /**
     * Null until the repository's first emission and whenever it emits null; every public action
     * checks it before doing anything.
     */
    private var latestSubscription: SubscriptionWithNodes? = null

    init {
        observeSubscription()
        observeLogs()
    }

    private fun observeSubscription() {
        viewModelScope.launch {
            repository.observeLatestSubscription().collect { subscription ->
                latestSubscription = subscription
                // When there is no subscription or no active node this is null, so no NodeItem is
                // marked active.
                val active = subscription?.subscription?.activeNodeId
                val nodes = subscription?.nodes.orEmpty().map { node ->
                    NodeItem(
                        node = node,
                        isActive = node.id == active,
                        leadingIcon = extractLeadingIcon(node.name),
                    )
                }
                // isLoading and logs are left untouched here because refresh and observeLogs own
                // those fields.
                _uiState.update {
                    it.copy(
                        title = subscription?.subscription?.title,
                        nodes = nodes,
                        activeNodeId = active,
                        subscriptionId = subscription?.subscription?.id
                    )
                }
                // Runs on every emission, including ones caused by this class's own setActiveNode
                // calls.
                subscription?.subscription?.let { sub ->
                    logger.logInfo("Обновлено состояние подписки '${sub.title}' (${nodes.size} нод)")
                }
            }
        }
    }

    private fun observeLogs() {
        viewModelScope.launch {
                logger.entries.collect { logs ->
                    val items = logs.map { entry ->
                        LogItem(
                            id = entry.id,
                            level = entry.level,
                            message = entry.message,
                            timestamp = entry.timestamp,
                            details = entry.details,
                        )
                    }
                    // Replaces the whole log list on each emission rather than appending to it.
                    _uiState.update { it.copy(logs = items) }
                }
        }
    }

    fun connect(nodeId: Long) {
        // Both lookups happen before launching, so an unknown node id only produces a message and
        // never calls the repository.
        val subscription = latestSubscription ?: run {
            sendMessage("Нет активной подписки")
            return
        }
        val node = subscription.nodes.firstOrNull { it.id == nodeId } ?: run {
            sendMessage("Нода недоступна")
            return
        }
        logger.logInfo("Выбор ноды ${node.name} (${node.host})")
        viewModelScope.launch {
            runCatching {
                // The node is stored as active before the config is built, and the Connect effect
                // is emitted only after both calls return.
                repository.setActiveNode(subscription.subscription.id, nodeId)
                val config = repository.buildConfig(node)
                logger.logInfo("Конфигурация для ${node.name} собрана, запускаем подключение")
                _effect.emit(
                    Effect.Connect(
                        subscriptionId = subscription.subscription.id,
                        nodeId = nodeId,
                        nodeName = node.name,
                        host = node.host,
                        configJson = config,
                    )
                )
                sendMessage("Подключаемся к ${node.name}")
            }.onFailure { throwable ->
                logger.logError("Не удалось подготовить подключение к ${node.name}", throwable)
                // Uses the exception's own message when it has one, falling back to a fixed text.
                sendMessage(throwable.message ?: "Не удалось подключиться")
            }
        }
    }

    fun refresh() {
        val subscription = latestSubscription ?: run {
            sendMessage("Сначала импортируйте подписку")
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            logger.logInfo("Пользователь запросил обновление подписки ${subscription.subscription.title}")
            runCatching {
                repository.refreshSubscription(subscription.subscription.id)
            }.onSuccess { result ->
                logger.logInfo("Подписка обновлена, получено ${result.nodeCount} нод")
                _effect.emit(Effect.Message("Импортировано ${result.nodeCount} нод"))
            }.onFailure { throwable ->
                logger.logError("Ошибка обновления подписки", throwable)
                _effect.emit(
                    Effect.Message(
                        throwable.message ?: "Не удалось обновить подписку"
                    )
                )
            }
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun disconnect() {
        val subscription = latestSubscription ?: run {
            sendMessage("Нет активной подписки")
            return
        }
        logger.logInfo("Отключение от активной ноды подписки ${subscription.subscription.id}")
        viewModelScope.launch {
            runCatching {
                // Passing null clears the active node; the Disconnect effect and the message
                // follow only if this call succeeds.
                repository.setActiveNode(subscription.subscription.id, null)
                _effect.emit(Effect.Disconnect(subscription.subscription.id))
                sendMessage("Отключено")
            }.onFailure { throwable ->
                logger.logError("Не удалось отключиться от VPN", throwable)
                sendMessage(throwable.message ?: "Не удалось отключиться")
            }
        }
    }

    /**
     * Logs the text, then emits it from a new coroutine, so it can be called from non-suspending
     * code and never blocks the caller.
     */
    private fun sendMessage(message: String) {
        logger.logInfo(message)
        viewModelScope.launch {
            _effect.emit(Effect.Message(message))
        }
    }

    /**
     * Takes the first word of the trimmed name, or up to four characters when there is no
     * whitespace. For example, "DE Berlin" gives "DE", "Frankfurt" gives "Fran", "NL" gives "NL"
     * and a blank name gives "".
     */
    private fun extractLeadingIcon(name: String): String {
        val trimmed = name.trimStart()
        if (trimmed.isEmpty()) return ""

        // Returns -1 when there is no whitespace. After trimStart the index can never be 0, so
        // only a positive value means a word boundary was found.
        val firstSpaceIndex = trimmed.indexOfFirst { it.isWhitespace() }
        return when {
            firstSpaceIndex > 0 -> trimmed.substring(0, firstSpaceIndex)
            // Без разделителя берём первые 4 символа
            trimmed.length > 4 -> trimmed.substring(0, 4)
            else -> trimmed
        }
    }
}
