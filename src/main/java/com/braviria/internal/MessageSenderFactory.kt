/*
 * Koin factory that builds an EventQueueSender from six dependencies resolved in the given scope
 * and ignores the passed parameters. Each get throws if its type has no definition.
 */
package com.braviria.internal

import io.ktor.client.HttpClient

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * Each call makes its own coroutine context: a SupervisorJob, so the failure of one child does not
 * cancel the others, a name for debugging, and the dispatcher held in
 * MainThreadUtils.ioDispatcher.
 */
internal object MessageSenderFactory : Function2<Scope, ParametersHolder, EventQueueSender> by { scope: Scope, _: ParametersHolder ->
    EventQueueSender(
        scope.get(
            DeviceInfo::class,
            null,
            null
        ),
        scope.get(
            HttpClient::class,
            null,
            null
        ),
        scope.get(
            EventPayloadBuilder::class,
            null,
            null
        ),
        scope.get(
            ConfigTracker::class,
            null,
            null
        ),
        scope.get(
            AppStateStore::class,
            null,
            null
        ),
        scope.get(
            MessageFileStore::class,
            null,
            null
        ),
        SupervisorJob().plus(
            CoroutineName("Braviria-context")
        ).plus(
            MainThreadUtils.ioDispatcher.value
        )
    )
}
