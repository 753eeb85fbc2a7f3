package io.gardenia.android.app.subscription.ui.importscreen

/**
 * Rows of one flat list. A header is followed by its LocationNode rows only while it is expanded.
 * Every field is a plain value, so two rows built from the same data compare equal.
 */
sealed class ExpandableSubscriptionItem {
    
    /**
     * Заголовок подписки - может быть свернут или развернут
     */
    data class SubscriptionHeader(
        val subscriptionId: Long,
        val title: String,
        val dataUsed: String?,
        val dataLimit: String?,
        val expirationDate: String?,
        val status: String?,
        val isExpanded: Boolean = false,
        val nodeCount: Int = 0
    ) : ExpandableSubscriptionItem()
    
    /**
     * Нода (сервер) в развернутой подписке
     */
    data class LocationNode(
        val subscriptionId: Long,
        val nodeId: Long,
        val name: String,
        val host: String,
        val configJson: String,
        val protocol: String = "VLESS",
        val isSelected: Boolean = false,
        val pingMs: Long? = null,
        val isPingMeasuring: Boolean = false, // Измеряется ли пинг
        val hasPingAttempted: Boolean = false // Была ли попытка измерить пинг
    ) : ExpandableSubscriptionItem()
    
    /**
     * Плашка Telegram-канала в списке подписок
     */
    data class PromoBannerItem(
        val id: String,
        val title: String,
        val description: String,
        val buttonText: String,
        val telegramUrl: String
    ) : ExpandableSubscriptionItem()
}
