/*
 * Public entry point for MyGames authentication, exposed as a lazily created singleton whose
 * implementation is MyGamesWrapper. Callers get it through getInstance, set the cached-session,
 * brand and network options, and then subscribe from an Activity, query subscription status
 * through a callback, or open the hub. Subscription results can be delivered to an optional error
 * consumer or to a registered OnSubscriptionListener.
 */
package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;

public abstract class MRGSMyGames implements MRGSAuthentication {

    public static final String SOCIAL_ID = "mygames";

    /**
     * The field is volatile so that a thread taking the unlocked fast path sees a fully
     * constructed wrapper.
     */
    private static volatile MRGSMyGames instance = null;

    @NonNull
    public static MRGSMyGames getInstance() {
        // Copying the field to a local means it is read only once on the common path where it is
        // already set.
        MRGSMyGames _instance = instance;
        if (_instance == null) {
            synchronized (MRGSMyGames.class) {
                // The field is read again under the lock, so two threads that both passed the
                // first check create only one wrapper.
                _instance = instance;
                if (_instance == null) {
                    instance = _instance = new MyGamesWrapper();
                }
            }
        }
        return _instance;
    }

    public abstract void setIgnoreCachedSession(boolean ignoreCachedSession);

    public abstract boolean shouldIgnoreCachedSession();

    public abstract void setHideBrandOccurrences(boolean hideBrandOccurrences);

    public abstract boolean shouldHideBrandOccurrences();

    public abstract void setPrimaryNetwork(@Nullable String primaryNetwork);

    public abstract void setExcludedNetworks(@Nullable List<String> excludedNetworks);

    public abstract void subscribe(@NonNull final Activity activity);

    public abstract void subscribe(@NonNull final Activity activity, @Nullable final String network);

    public abstract void subscribe(@NonNull final Activity activity, @Nullable Consumer<MRGSError> consumer);

    public abstract void subscribe(@NonNull final Activity activity, @Nullable final String network, @Nullable Consumer<MRGSError> consumer);

    public abstract void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> consumer);

    public abstract void openHub();

    public abstract void openHub(@Nullable final MRGSMyGamesHubPage hubPage);

    public abstract void setOnSubscriptionListener(@Nullable OnSubscriptionListener onSubscriptionListener);

    /**
     * Receives non-null credentials. It is registered with setOnSubscriptionListener, which also
     * accepts null.
     */
    public interface OnSubscriptionListener {
        void onSubscribed(@NonNull MRGSCredentials credentials);
    }
}
