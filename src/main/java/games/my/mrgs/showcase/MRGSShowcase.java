package games.my.mrgs.showcase;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

public abstract class MRGSShowcase {

    public static final String TAG = MRGSShowcase.class.getSimpleName();

    private static volatile MRGSShowcase instance;

    /**
     * Lazily created once using the app context, so MRGService must have its context set before
     * first call.
     */
    @NonNull
    public static MRGSShowcase getInstance() {
        // Reads the volatile field twice outside the lock.
        if (instance == null) {
            synchronized (MRGSShowcase.class) {
                if (instance == null) {
                    instance = new MRGSShowcaseImpl(MRGService.getAppContext());
                }
            }
        }
        return instance;
    }

    /**
     * Sets a listener that will be notified each time new content is available to be shown
     *
     * @param listener notified each time the new content is available
     */
    public abstract void setNewContentListener(@Nullable OnNewContentListener listener);

    /**
     * Sets a listener that will be notified when the promotion has finished its work.
     *
     * @param listener the promotion is complete
     */
    public abstract void setShowListener(@Nullable OnShowListener listener);

    /**
     * Show promotion
     */
    public abstract void showContent();

    /**
     * Returns whether content can be shown at the moment
     *
     * @see #setNewContentListener(OnNewContentListener)
     */
    public abstract boolean canShowContent();

    /**
     * Clear promotion data cache
     */
    public abstract void clearCache();

    /**
     * Clear loaded promotion data
     */
    public abstract void clearLoadedData();

    /**
     * The listener is notified each time new content is available
     */
    public interface OnNewContentListener {
        /**
         * Receives the count of new content items available.
         */
        void onNewContent(int newContentCount);
    }

    /**
     * Notified when the promotion has finished its work.
     */
    public interface OnShowListener {
        void onShowFinished();
    }

}
