/*
 * Tracks activity lifecycle callbacks for the whole application. A count of started activities
 * turns the first start into an application-started event and the last stop into an
 * application-stopped event, while resumes and pauses go straight to the listener. The watcher
 * also keeps the current activity and the last event, so a listener set while the app is already
 * running gets the start and resume it missed replayed at once. registerActivityLifecycle must be
 * called before any callbacks arrive, and dump() exposes this state for diagnostics.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ActivityLifecycleWatcher extends LifecycleWatcher {

    private static final String TAG = "ActivityLifecycleWatcher";

    /**
     * Number of activities started and not yet stopped; going from 0 to 1 marks the app started
     * and from 1 to 0 marks it stopped.
     */
    private final AtomicInteger activitiesCount = new AtomicInteger(0);
    /**
     * Snapshot from dump() taken the first time a newly set listener could not be replayed any
     * events; later dumps include it.
     */
    private Map<String, Object> blockingCondition = null;

    /**
     * Set by the first start and by every resume, and never cleared on stop, so it can name an
     * activity that is no longer visible.
     */
    @Nullable
    private Activity currentActivity;
    /**
     * Only ON_START, ON_RESUME, ON_PAUSE or ON_STOP are stored here; it stays null until the first
     * callback.
     */
    @Nullable
    private volatile LifecycleEvent lastEvent = null;

    @Nullable
    private OnLifecycleListener lifecycleListener;

    /**
     * Callbacks are delivered only for lifecycle changes after registration, so activities started
     * earlier are not counted.
     */
    public void registerActivityLifecycle(@NonNull final Application application) {
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityStarted(@NonNull Activity activity) {
                Log.d(TAG, "onActivityStarted with activity: " + activity);
                lastEvent = LifecycleEvent.ON_START;

                // getAndIncrement returns the old count, so 0 means this is the first started
                // activity: A starting goes 0 to 1 and fires onApplicationStarted, then B starting
                // goes 1 to 2 and fires nothing.
                int countValue = activitiesCount.getAndIncrement();
                if (countValue == 0) {
                    currentActivity = activity;
                    if (lifecycleListener != null) {
                        lifecycleListener.onApplicationStarted(activity);
                    }
                }
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                Log.d(TAG, "onActivityResumed with activity: " + activity);
                lastEvent = LifecycleEvent.ON_RESUME;

                currentActivity = activity;
                if (lifecycleListener != null) {
                    lifecycleListener.onActivityResumed(activity);
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                Log.d(TAG, "onActivityPaused with activity: " + activity);
                lastEvent = LifecycleEvent.ON_PAUSE;

                if (lifecycleListener != null) {
                    lifecycleListener.onActivityPaused(activity);
                }
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
                Log.d(TAG, "onActivityStopped with activity: " + activity);
                lastEvent = LifecycleEvent.ON_STOP;

                // decrementAndGet returns the new count, so only the last stop fires
                // onApplicationStopped: with A and B started, stopping A leaves 1 and stopping B
                // reaches 0.
                int countValue = activitiesCount.decrementAndGet();
                if (countValue == 0) {
                    if (lifecycleListener != null) {
                        lifecycleListener.onApplicationStopped(activity);
                    }
                }
            }
        });
    }

    @Override
    public void setOnLifecycleListener(@Nullable OnLifecycleListener lifecycleListener) {
        Log.d(TAG, "setOnLifecycleListener: " + lifecycleListener);

        this.lifecycleListener = lifecycleListener;
        // Replays what the new listener missed, so it ends up in the same start and resume state
        // as a listener attached from the beginning.
        sendMissedEvents();
    }

    /**
     * Replays nothing unless the listener, the current activity and the last event are all set;
     * otherwise the choice depends on the last event and the started count.
     */
    private void sendMissedEvents() {
        if (lifecycleListener == null || currentActivity == null || lastEvent == null) {
            SelfDiagnostics.core.noMissedEvent();
        } else if (lastEvent == LifecycleEvent.ON_RESUME || (activitiesCount.get() > 0 && lastEvent == LifecycleEvent.ON_STOP)) {
            SelfDiagnostics.core.missedTwoEvents();
            lifecycleListener.onApplicationStarted(currentActivity);
            lifecycleListener.onActivityResumed(currentActivity);
        } else if (lastEvent == LifecycleEvent.ON_START || (activitiesCount.get() > 0 && lastEvent == LifecycleEvent.ON_PAUSE)) {
            SelfDiagnostics.core.missedOneEvent();
            lifecycleListener.onApplicationStarted(currentActivity);
        } else {
            SelfDiagnostics.core.missedEventBlocked();
            // Only the first blocked state is kept; dump() runs while blockingCondition is still
            // null, so the snapshot does not contain itself.
            if (blockingCondition == null) {
                blockingCondition = dump();
            }
        }
    }

    @Override
    @Nullable
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public boolean isApplicationActive() {
        // True while any activity is started, even if none is resumed.
        return activitiesCount.get() > 0;
    }

    @NonNull
    @Override
    public Map<String, Object> dump() {
        // Fields are copied to locals so each is read once and the null check and its use see the
        // same value.
        final Activity currentActivity = this.currentActivity;
        final LifecycleEvent lastEvent = this.lastEvent;

        Map<String, Object> dump = new HashMap<>();
        // Stores the class name rather than the Activity, so the map holds no reference to it.
        dump.put("currentActivity", currentActivity != null ? currentActivity.getClass().getName() : null);
        dump.put("activitiesCount", activitiesCount.get());
        dump.put("lastEvent", lastEvent != null ? lastEvent.name() : null);

        final Map<String, Object> blockingCondition = this.blockingCondition;
        if (blockingCondition != null) {
            dump.put("blockingCondition", blockingCondition);
        }

        return dump;
    }

}
