package com.braviria.internal

import kotlinx.coroutines.supervisorScope

/**
 * Loads [startupTask] and then runs [PrefetchCoordinator] for it in a supervisor scope.
 */
internal suspend fun startupCoroutine(startupTask: AdInfoHolder) {
    // The load runs first, so the prefetch coordinator only starts once the startup task has
    // finished loading.
    startupTask.load()

    supervisorScope { PrefetchCoordinator(startupTask).run(this) }
}
