package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Application-wide lifecycle listener.
 * The interface is intended for SDK modules.
 * <p>
 * {@link MRGSLifecycleModule}
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface MRGSLifecycleListener
{
    /**
     * onStart is triggered when an activity becomes started.
     */
    void onStart(@NonNull final Activity activity);

    /**
     * onStop is triggered when an activity becomes stopped.
     */
    void onStop(@NonNull final Activity activity);

    /**
     * onAppStart is called when the app goes into the foreground and later calls
     * to onStart and onStop don't mean that app goes into the background.
     */
    void onAppStart(@NonNull final Activity activity);

    /**
     * onAppStop is called when the app goes into the background
     */
    void onAppStop(@NonNull final Activity activity);
}
