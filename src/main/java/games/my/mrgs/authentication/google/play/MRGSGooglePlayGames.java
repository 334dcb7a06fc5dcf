/*
 * Single access point for the Google Play Games module: getInstance lazily creates one
 * GooglePlayGamesWrapper and returns that same instance on every later call.
 */
package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;

public abstract class MRGSGooglePlayGames implements MRGSAuthentication, MRGSGames {

    public static final String SOCIAL_ID = "google_play_games";

    private static volatile MRGSGooglePlayGames instance;

    @NonNull
    public static MRGSGooglePlayGames getInstance() {
        // Double-checked locking: the volatile read skips the lock once an instance exists, and
        // the second read inside the lock stops two threads from both creating one.
        MRGSGooglePlayGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGooglePlayGames.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GooglePlayGamesWrapper();
                }
            }
        }
        return localInstance;
    }

    protected MRGSGooglePlayGames() { }

}
