/*
 * Abstract entry point to server-data loading; getInstance lazily builds one MRGSServerDataImpl
 * under double-checked locking.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSServerDataImpl;

/**
 * Loads the data that the server keeps for the current user. Answers reach the delegate given to
 * MRGService.service(...), on the main thread.
 */
public abstract class MRGSServerData {

    /**
     * volatile lets the unlocked read in getInstance see a fully built instance.
     */
    private static volatile MRGSServerData instance = null;

    @NonNull
    public static MRGSServerData getInstance() {
        MRGSServerData localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSServerData.class) {
                // The field is read again under the lock, so threads racing past the first check
                // don't create two instances.
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSServerDataImpl();
                    instance = localInstance;
                }
            }
        }
        return localInstance;
    }

    public abstract void enable();

    public abstract void loadData();

    public abstract void bonusInformer(String idBonus);

    public interface MRGSServerDataDelegate {

        /**
         * Both callbacks hand over their payload as a non-null MRGSMap.
         */
        void loadServerDataDidFinished(@NonNull MRGSMap serverData);

        void loadPromoBannersDidFinished(@NonNull MRGSMap promoBanners);
    }
}
