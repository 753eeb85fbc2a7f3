package io.gardenia.android.app.subscription.ui.importscreen

import io.gardenia.android.app.subscription.data.local.SubscriptionWithNodes
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * Collects loaded subscriptions and rebuilds the expandable list in the UI state.
 */
internal class LoadAllSubscriptionsCollector(
    private val viewModel: ExpandableImportViewModel
) : FlowCollector<List<SubscriptionWithNodes>> {

    override suspend fun emit(subscriptionsWithNodes: List<SubscriptionWithNodes>) {
        viewModel.logger.logInfo("Загружено ${subscriptionsWithNodes.size} подписок")

        // Автоматически разворачиваем подписку с сохранённой нодой
        val savedSelection = viewModel.userPreferences.getSelectedNode()
        // Expands only if the saved subscription is still in the loaded list; a stale selection is
        // ignored without logging.
        if (savedSelection != null) {
            val foundSubscription = subscriptionsWithNodes.find { it.subscription.id == savedSelection.subscriptionId }
            if (foundSubscription != null) {
                viewModel.expandableManager.expandSubscription(savedSelection.subscriptionId)
                viewModel.logger.logInfo("Автоматически развернута подписка ${savedSelection.subscriptionId} с сохраненной нодой")
            }
        }

        // Built after the expansion so the saved subscription comes out open. The current ping
        // maps are passed so rebuilt rows keep their measured values.
        val expandableItems = viewModel.expandableManager.buildExpandableItems(
            subscriptionsWithNodes.map { it.subscription to it.nodes },
            viewModel.pingResults,
            viewModel.pingMeasuringNodes,
            viewModel.pingAttemptedNodes
        )

        // isLoading is cleared on every emission, including an empty list. A shown promo banner
        // stays at the top.
        viewModel._uiState.update {
            it.copy(
                items = it.items.filterIsInstance<ExpandableSubscriptionItem.PromoBannerItem>() + expandableItems,
                isLoading = false
            )
        }
    }
}
