package io.gardenia.android.app.subscription.ui.importscreen

/**
 * UI state of the subscriptions screen.
 */
data class ExpandableSubscriptionState(
    val items: List<ExpandableSubscriptionItem> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val selectedNodeId: Long? = null,
    val connectAttempted: Boolean = false,
    val bannerVisible: Boolean = false,
)
