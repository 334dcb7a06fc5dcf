/*
 * Registers factory definitions in a Koin module, so each lookup builds a new object: the web view
 * clients, the qualified list of ads injections, and the ParamsFactory and VideoViewModel, which
 * both take parameters.
 */
package com.braviria.internal

import org.koin.core.module.Module

internal object AppModuleInit : (Module) -> Unit {

    override fun invoke(module: Module) {
        module.factory {
            AssetWebViewClient(get())
        }
        module.factory {
            AdWebChromeClient()
        }
        module.factory(QualifierNames.adsInjectionQualifier) {
            listOf(
                get<MrgsUsersAdsInjection>(),
                get<CoppaAdsInjection>()
            )
        }
        module.factory {
            ParamsFactory(this, it)
        }
        module.factory {
            // it.get() takes the first injected parameter, and the cache directory comes from the
            // resolved AdInfoHolder.
            VideoViewModel(get(), it.get(), get<AdInfoHolder>().cacheDir, get())
        }
    }
}
