/*
 * Returns the Kotlin KClass for a Java class. The scope, the parameters holder and both name
 * arguments are accepted but never read, so the result depends only on clazz.
 */
package com.braviria.internal

import kotlin.reflect.KClass
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object ScopeClassResolver {
    fun getKotlinClass(
        scope: Scope,
        scopeName: String,
        holder: ParametersHolder,
        holderName: String,
        clazz: Class<*>,
    ): KClass<*> {
        return clazz.kotlin
    }
}
