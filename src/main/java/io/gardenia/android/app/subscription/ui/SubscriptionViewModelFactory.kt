/*
 * One ViewModelProvider factory for the subscription screens, building the import, main and logs
 * view models from a single set of shared dependencies. create checks the requested class branch
 * by branch and returns the first match. MainViewModel and LogsViewModel get only the repository
 * and logger, while the import view model also gets the config builder and user preferences. Any
 * other class raises IllegalArgumentException.
 */
package io.gardenia.android.app.subscription.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import io.gardenia.android.app.subscription.data.SubscriptionRepository
import io.gardenia.android.app.subscription.data.UserPreferences
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableImportViewModel
import io.gardenia.android.app.subscription.ui.logs.LogsViewModel
import io.gardenia.android.app.subscription.ui.main.MainViewModel

class SubscriptionViewModelFactory(
    private val repository: SubscriptionRepository,
    private val logger: SubscriptionLogger,
    private val configBuilder: XrayConfigBuilder,
    private val userPreferences: UserPreferences,
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Branch order matters because isAssignableFrom also matches supertypes: a request for
        // plain ViewModel resolves to ExpandableImportViewModel, the first branch.
        return when {
            modelClass.isAssignableFrom(ExpandableImportViewModel::class.java) -> {
                ExpandableImportViewModel(repository, logger, configBuilder, userPreferences) as T
            }
            modelClass.isAssignableFrom(MainViewModel::class.java) -> {
                MainViewModel(repository, logger) as T
            }
            modelClass.isAssignableFrom(LogsViewModel::class.java) -> {
                LogsViewModel(repository, logger) as T
            }
            else -> throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        }
    }
}
