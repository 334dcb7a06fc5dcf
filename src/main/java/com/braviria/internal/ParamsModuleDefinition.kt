/*
 * Registers the given BraviriaParams in a Koin module as a singleton, so every lookup returns this
 * same instance.
 */
package com.braviria.internal

import com.braviria.BraviriaParams
import org.koin.core.module.Module

internal class ParamsModuleDefinition(private val params: BraviriaParams) : (Module) -> Unit {
    override fun invoke(module: Module) {
        module.single<BraviriaParams> { params }
    }
}
