/*
 * Builds the expandable import screen's view model for ViewModelProvider and passes in the shared
 * repository, logger, config builder and user preferences. create accepts only classes assignable
 * from ExpandableImportViewModel and throws IllegalArgumentException for any other class.
 */
package io.gardenia.android.app.subscription.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.gardenia.android.app.subscription.data.SubscriptionRepository
import io.gardenia.android.app.subscription.data.UserPreferences
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableImportViewModel

@Suppress("UNCHECKED_CAST")
class ExpandableViewModelFactory(
    private val repository: SubscriptionRepository,
    private val logger: SubscriptionLogger,
    private val configBuilder: XrayConfigBuilder,
    private val userPreferences: UserPreferences
) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return when {
            // isAssignableFrom also matches a supertype of ExpandableImportViewModel, so a request
            // for plain ViewModel lands here too.
            modelClass.isAssignableFrom(ExpandableImportViewModel::class.java) ->
                ExpandableImportViewModel(repository, logger, configBuilder, userPreferences) as T
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
