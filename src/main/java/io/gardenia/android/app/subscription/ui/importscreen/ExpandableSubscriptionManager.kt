/*
 * Flattens subscriptions and their nodes into one ordered list of header and node items for an
 * expandable list, and keeps the expanded subscriptions and the selected node in plain mutable
 * collections inside this instance. Callers change that state with the toggle, expand, collapse
 * and select methods, then call buildExpandableItems again to get a list that reflects it. Ping
 * data is passed in on each build call, not stored here.
 */
package io.gardenia.android.app.subscription.ui.importscreen

import io.gardenia.android.app.subscription.data.local.NodeEntity
import io.gardenia.android.app.subscription.data.local.SubscriptionEntity
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder

class ExpandableSubscriptionManager(
    private val configBuilder: XrayConfigBuilder
) {

    /**
     * Ids of expanded subscriptions; being a set, expanding an already expanded id changes
     * nothing.
     */
    private val expandedSubscriptions = mutableSetOf<Long>()
    /**
     * One node id across all subscriptions; null until selectNode is first called.
     */
    var selectedNodeId: Long? = null
        private set

    /**
     * Returns the new state: true when the id was just expanded, false when it was just collapsed.
     */
    fun toggleSubscription(subscriptionId: Long): Boolean {
        return if (expandedSubscriptions.contains(subscriptionId)) {
            expandedSubscriptions.remove(subscriptionId)
            false
        } else {
            expandedSubscriptions.add(subscriptionId)
            true
        }
    }

    /**
     * The id is not checked against any node, so an id missing from the next build leaves every
     * node unselected.
     */
    fun selectNode(nodeId: Long) {
        selectedNodeId = nodeId
    }

    fun isExpanded(subscriptionId: Long): Boolean = expandedSubscriptions.contains(subscriptionId)
    
    fun expandSubscription(subscriptionId: Long) {
        expandedSubscriptions.add(subscriptionId)
    }

    /**
     * Output follows the input order, and each header is directly followed by its nodes when
     * expanded; e.g. A (expanded, 2 nodes) then B (collapsed, 3 nodes) gives [A header, A node, A
     * node, B header], with B's nodeCount still 3.
     */
    fun buildExpandableItems(
        subscriptionsWithNodes: List<Pair<SubscriptionEntity, List<NodeEntity>>>,
        pingResults: Map<Long, Long?> = emptyMap(), // nodeId -> ping in ms
        pingMeasuringNodes: Set<Long> = emptySet(), // NodeIds currently being measured
        pingAttemptedNodes: Set<Long> = emptySet()  // NodeIds where ping measurement was attempted
    ): List<ExpandableSubscriptionItem> {
        val items = mutableListOf<ExpandableSubscriptionItem>()
        
        subscriptionsWithNodes.forEach { (subscription, nodes) ->
            // Добавляем заголовок подписки
            items.add(
                ExpandableSubscriptionItem.SubscriptionHeader(
                    subscriptionId = subscription.id,
                    title = subscription.title,
                    dataUsed = subscription.dataUsed,
                    dataLimit = subscription.dataLimit,
                    expirationDate = subscription.expirationDate,
                    status = subscription.status,
                    isExpanded = isExpanded(subscription.id),
                    nodeCount = nodes.size
                )
            )
            
            // Если подписка развернута, добавляем её ноды
            if (isExpanded(subscription.id)) {
                // configBuilder runs only for nodes of expanded subscriptions, and again on every
                // build call.
                nodes.forEach { node ->
                    // Генерируем конфиг
                    val configJson = try {
                        // Any exception is caught so one failing node does not stop the list from
                        // being built; the node is still listed.
                        configBuilder.build(node)
                    } catch (e: Exception) {
                        "" // Если ошибка генерации конфига, пустая строка
                    }
                    
                    // pingMs is null both when the node has no map entry and when its entry is
                    // null; the two sets carry the measuring and attempted states separately.
                    items.add(
                        ExpandableSubscriptionItem.LocationNode(
                            subscriptionId = subscription.id,
                            nodeId = node.id,
                            name = node.name,
                            host = node.host,
                            configJson = configJson,
                            protocol = "VLESS",
                            isSelected = selectedNodeId == node.id,
                            pingMs = pingResults[node.id], // Получаем пинг из переданной карты
                            isPingMeasuring = pingMeasuringNodes.contains(node.id),
                            hasPingAttempted = pingAttemptedNodes.contains(node.id)
                        )
                    )
                }
            }
        }
        
        return items
    }
    
    private fun extractFlag(nodeName: String): String {
        // Checks run top to bottom and the first case-insensitive substring match wins, so a name
        // containing several codes gets the earliest one's result; no match falls to the default.
        return when {
            nodeName.contains("NL", ignoreCase = true) -> "\ud83c\uddf3\ud83c\uddf1"
            nodeName.contains("RU", ignoreCase = true) -> "\ud83c\uddf7\ud83c\uddfa"
            nodeName.contains("US", ignoreCase = true) -> "\ud83c\uddfa\ud83c\uddf8"
            nodeName.contains("SE", ignoreCase = true) -> "\ud83c\uddf8\ud83c\uddea"
            nodeName.contains("RO", ignoreCase = true) -> "\ud83c\uddf7\ud83c\uddf4"
            nodeName.contains("EST", ignoreCase = true) -> "\ud83c\uddea\ud83c\uddea"
            nodeName.contains("KOR", ignoreCase = true) -> "\ud83c\uddf0\ud83c\uddf7"
            nodeName.contains("UA", ignoreCase = true) -> "\ud83c\uddfa\ud83c\udde6"
            nodeName.contains("DE", ignoreCase = true) -> "\ud83c\udde9\ud83c\uddea"
            nodeName.contains("FR", ignoreCase = true) -> "\ud83c\uddeb\ud83c\uddf7"
            nodeName.contains("UK", ignoreCase = true) -> "\ud83c\uddec\ud83c\udde7"
            nodeName.contains("JP", ignoreCase = true) -> "\ud83c\uddef\ud83c\uddf5"
            nodeName.contains("SG", ignoreCase = true) -> "\ud83c\uddf8\ud83c\uddec"
            else -> "\ud83c\udf10"
        }
    }
    
    /**
     * selectedNodeId is left unchanged.
     */
    fun collapseAll() {
        expandedSubscriptions.clear()
    }
    
    /**
     * Adds to the current set; ids already expanded stay expanded.
     */
    fun expandAll(subscriptionIds: List<Long>) {
        expandedSubscriptions.addAll(subscriptionIds)
    }
}
