/*
 * Used in a load-then-show cycle: set a listener, call loadContent, wait for onAdvertisingLoaded
 * or onAdvertisingLoadingError, confirm with canShowContent, then call showContent, and
 * onAdvertisingFinished reports how the advert closed. The skipped and uncompleted flags tell an
 * early close by the user apart from an error.
 */
package games.my.mrgs.advertising;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A cross-promo advert: loads one campaign (static image, video or playable ad), tells whether it
 * can be shown and shows it over the current activity.
 *
 * @see MRGSAdvertisingFactory
 */
public interface MRGSAdvert {

    /**
     * Results of loading and showing, called on the UI thread.
     */
    interface MRGSAdvertListener {

        /**
         * A campaign has been received and its files are in the cache.
         */
        void onAdvertisingLoaded(@NonNull MRGSAdvert advert);

        /**
         * The campaign request failed, the server gave no campaign, or its files could not be
         * loaded.
         */
        void onAdvertisingLoadingError(@NonNull MRGSAdvert advert);

        /**
         * The advert has been closed.
         *
         * @param skipped     true when it was closed before a video ended.
         * @param uncompleted true when it could not be shown to the end because of an error.
         */
        void onAdvertisingFinished(@NonNull MRGSAdvert advert, boolean skipped, boolean uncompleted);
    }

    /**
     * Set the listener before loadContent so the load callbacks have a receiver.
     */
    void setListener(@Nullable MRGSAdvertListener listener);

    /**
     * Requests a campaign and loads its files.
     *
     * @param onlyVideo asks for a video campaign only (or a playable one, when this advert was
     *                  created with web view support).
     */
    void loadContent(boolean onlyVideo);

    /**
     * @return true when a loaded campaign has all its files in the cache.
     */
    boolean canShowContent();

    /**
     * Shows the loaded campaign over the current activity.
     *
     * @param payload sent back to the server with the show event; may be null.
     */
    void showContent(@Nullable String payload);
}
