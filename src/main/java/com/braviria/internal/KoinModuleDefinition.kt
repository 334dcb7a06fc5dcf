/*
 * When invoked with a module, registers two root-scoped Koin definitions: a singleton for
 * AdsCenterScope built by PrefetchCacheDefinition, and a factory for RepositoryHolder built by
 * FactoryWrapperDefinition. The file-level suppression lets this code use Koin internals such as
 * _createdAtStart and prepareForCreationAtStart.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.braviria.internal

import org.koin.core.definition.BeanDefinition
import org.koin.core.definition.Kind
import org.koin.core.definition.KoinDefinition
import org.koin.core.module.Module
import org.koin.core.registry.ScopeRegistry

internal object KoinModuleDefinition : Function1<Module, Unit> {

    override fun invoke(module: Module) {
        val singleFactory = SingleDsl.create(
            BeanDefinition(
                scopeQualifier = ScopeRegistry.rootScopeQualifier,
                primaryType = AdsCenterScope::class,
                qualifier = null,
                definition = PrefetchCacheDefinition,
                kind = Kind.Singleton,
                secondaryTypes = emptyList()
            ),
            module = module
        )
        // Only the singleton is queued for eager creation, and only when the module is marked
        // created-at-start. Koin makes a new factory instance on each request.
        if (module._createdAtStart) {
            module.prepareForCreationAtStart(singleFactory)
        }
        KoinDefinition(
            module = module,
            factory = singleFactory
        )
        KoinDefinition(
            module = module,
            factory = DefinitionFactory.create(
                BeanDefinition(
                    scopeQualifier = ScopeRegistry.rootScopeQualifier,
                    primaryType = RepositoryHolder::class,
                    qualifier = null,
                    definition = FactoryWrapperDefinition,
                    kind = Kind.Factory,
                    secondaryTypes = emptyList()
                ),
                module = module
            )
        )
    }
}
