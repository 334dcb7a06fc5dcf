/*
 * Starts the app's background work: ad syncing, prefetching and starting run in their own scopes,
 * a one-time install event is recorded, and background tracking begins. In the given scope it then
 * reads host state and passes lifecycle changes to the host.
 */
package com.braviria.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppStartupTask(private val scope: CoroutineScope, private val host: BraviriaImpl) {
  fun start() {
    val adsScope = host.adsService.value
    adsScope.launch { adsScope.syncData() }

    // Проверка первого запуска приложения
    val prefs = host.serviceHolder.value
    // A missing timestamp marks the first launch; commit writes synchronously, and install is
    // tracked only if the write succeeded, so a failed write is retried on the next start.
    if (!prefs.prefsProvider.value.contains("appInstallTimestamp")) {
      val isWritten =
          prefs.prefsProvider.value
              .edit()
              .putLong("appInstallTimestamp", System.currentTimeMillis())
              .commit()
      if (isWritten) {
        val tracker = host.eventTracker.value
        tracker.trackEvent(AnalyticsEvent(name = "install"))
      }
    }

    val adsCenterCenter = host.adsCenterScope.value
    adsCenterCenter.launch { adsCenterCenter.prefetchAds() }
    adsCenterCenter.launch { adsCenterCenter.startAds() }

    val bgTracker = host.eventTracker.value
    bgTracker.launch { bgTracker.startBackgroundTasks() }

    scope.launch { host.readStateFlow() }
    scope.launch(MainThreadUtils.unconfinedDispatcher.value) {
      LifecycleWatcher.flow.collect { state -> host.handlePlaybackChange(state) }
    }
  }
}
