package games.my.mrgs.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Lifecycle module abstraction.
 * Use this class to avoid writing unnecessary methods.
 * <p>
 * {@link MRGSLifecycleListener}
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener
{
    /**
     * Empty defaults, so a subclass overrides only the callbacks it needs. MRGSModule methods
     * remain abstract.
     */
    @Override
    public void onStart(@NonNull final Activity activity)
    {
    }

    @Override
    public void onStop(@NonNull final Activity activity)
    {
    }

    @Override
    public void onAppStart(@NonNull final Activity activity)
    {
    }

    @Override
    public void onAppStop(@NonNull final Activity activity)
    {
    }
}
