/*
 * Turns activity start and stop callbacks into foreground and background states of the app,
 * published on a shared flow that replays the latest state. start registers the watcher with an
 * application and resets the count. After that the callbacks keep a running total of started
 * activities and emit only when that total crosses zero.
 */
package com.braviria.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Watches the app's started activities: the first one started brings the app to the foreground,
 * the last one stopped sends it to the background.
 */
internal object LifecycleWatcher : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var application: Application? = null
    private var startedActivities = 0
    /**
     * replay = 1 gives a new collector the latest state. The extra buffer of 10 lets tryEmit
     * succeed without suspending while collectors lag.
     */
    private val states = MutableSharedFlow<PlaybackState>(replay = 1, extraBufferCapacity = 10)

    val flow: SharedFlow<PlaybackState> = states.asSharedFlow()

    fun start(application: Application): Boolean {
        synchronized(this) {
            // Calling again with the same application is a no-op, so the callbacks are not
            // registered twice and the count is not reset.
            if (this.application !== application) {
                this.application = application
                startedActivities = 0
                application.registerActivityLifecycleCallbacks(this)
            }
        }
        return true
    }

    override fun onActivityStarted(activity: Activity) {
        // Example: a count going from 0 to 1 emits FOREGROUND; a count going from 1 to 2 emits
        // nothing.
        if (startedActivities++ == 0) states.tryEmit(PlaybackState.FOREGROUND)
    }

    override fun onActivityStopped(activity: Activity) {
        // The positive check keeps the count at zero when a stop arrives for an activity that
        // started before registration. Going from 2 to 1 emits nothing; going from 1 to 0 emits
        // BACKGROUND.
        if (startedActivities > 0 && --startedActivities == 0) states.tryEmit(PlaybackState.BACKGROUND)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
