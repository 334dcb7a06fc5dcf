/*
 * Provides the single, process-wide Facebook authentication object. getInstance creates one
 * FacebookWrapper on first use and returns it typed as this abstract class. Callers therefore
 * always reach whichever implementation the wrapper currently delegates to.
 */
package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {

    @NonNull
    public static final String SOCIAL_ID = "facebook";
    private volatile static MRGSFacebook instance;

    protected MRGSFacebook() {
    }

    @NonNull
    public static MRGSFacebook getInstance() {
        MRGSFacebook facebook = instance;
        // Double-checked locking: the volatile field and the second read under the lock make
        // racing first calls share one wrapper.
        if (facebook == null) {
            synchronized (MRGSFacebook.class) {
                facebook = instance;
                if (facebook == null) {
                    instance = facebook = new FacebookWrapper();
                }
            }
        }
        return facebook;
    }
}
