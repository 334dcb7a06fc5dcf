/*
 * Hooks SDK start-up into the platform's content-provider creation, which runs before the
 * Application's onCreate. onCreate hands the context to MRGServiceImpl and, when that context is
 * the Application, registers the activity lifecycle watcher, reporting each stage to the core
 * self-diagnostics. The data methods serve no content: updates and deletes report zero rows, while
 * inserts, queries and type lookups yield null.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MRGSInitProvider extends ContentProvider
{
    private static final String TAG = "MRGSInitProvider";

    public MRGSInitProvider()
    {
    }

    @Override
    public boolean onCreate()
    {
        CoreDiagnostic core = SelfDiagnostics.core;
        core.onInitProviderCalled();

        // The context is stored before the type check, so MRGServiceImpl receives it in both
        // branches.
        Context appContext = getContext();
        MRGServiceImpl.setAppContext(appContext);

        if (appContext instanceof Application) {

            core.onInitProviderCalledWithApp();

            // The cast relies on LifecycleWatcher's shared instance being an
            // ActivityLifecycleWatcher; registration needs the Application itself, not just any
            // Context.
            Log.d(TAG, "Starting lifecycle watcher");
            ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle((Application) appContext);

            core.initProviderInitializedWatcher();
        } else {
            Log.d(TAG, "Starting lifecycle watcher was failed, cause applicationContest is null");
        }
        return false;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values)
    {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }
}
