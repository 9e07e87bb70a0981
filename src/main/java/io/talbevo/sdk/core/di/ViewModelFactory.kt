/*
 * Creates view models from injected providers keyed by class, preferring an exact key match and
 * otherwise falling back to a subtype key.
 */
package io.talbevo.sdk.core.di

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import javax.inject.Provider

class ViewModelFactory(private val creators: Map<Class<out ViewModel>, Provider<out ViewModel>>) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        var creator: Provider<out ViewModel>? = creators[modelClass]
        if (creator == null) {
            // The fallback takes the first subtype key in map iteration order.
            for ((key, value) in creators) {
                if (modelClass.isAssignableFrom(key)) {
                    creator = value
                    break
                }
            }
        }

        if (creator == null)
            throw IllegalArgumentException("Unknown view model class $modelClass")

        try {
            return creator.get() as T
        } catch (e: Exception) {
            // Provider failures are rethrown wrapped in a RuntimeException.
            throw RuntimeException(e)
        }
    }
}
