/*
 * Resolves a VideoViewModel through Koin, using the store owner's ViewModelStore, the fragment's
 * default creation extras and the fragment's Koin scope. No qualifier is used. Parameters come
 * from the supplied definition, and the store owner is fetched from its provider on every
 * invocation.
 */
package com.braviria.internal

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.android.ext.android.getKoinScope
import org.koin.androidx.viewmodel.resolveViewModel
import org.koin.core.parameter.ParametersDefinition

internal class FragmentViewModelProvider(
    private val fragment: Fragment,
    private val storeOwnerProvider: () -> ViewModelStoreOwner,
    private val parametersProvider: ParametersDefinition
) : () -> VideoViewModel {

    override operator fun invoke(): VideoViewModel {
        // The store owner is obtained at each call, not at construction.
        val storeOwner = storeOwnerProvider()
        return resolveViewModel(
            VideoViewModel::class,
            storeOwner.viewModelStore,
            extras = fragment.defaultViewModelCreationExtras,
            qualifier = null,
            scope = fragment.getKoinScope(),
            parameters = parametersProvider
        )
    }
}
