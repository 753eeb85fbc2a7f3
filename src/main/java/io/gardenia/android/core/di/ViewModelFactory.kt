/*
 * Creates view models by looking up the requested class in an injected map of providers.
 */
package io.gardenia.android.core.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Inject
import javax.inject.Provider

/**
 * Builds view models from the component's map. Each create asks the map's provider again, so every
 * call yields a new view model; ViewModelProvider keeps one per owner.
 */
class ViewModelFactory @Inject constructor(
    private val creators: Map<Class<out ViewModel>, @JvmSuppressWildcards Provider<ViewModel>>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // The lookup is by exact class. A subclass, or any class missing from the map, throws
        // IllegalArgumentException.
        val creator = creators[modelClass]
            ?: throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
        // The unchecked cast holds only if each map entry's provider returns an instance of its
        // key class.
        return creator.get() as T
    }
}
