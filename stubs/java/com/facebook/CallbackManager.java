// Stand-in for the Facebook SDK's CallbackManager: the holder that dialogs register their callbacks with.
package com.facebook;

/**
 * The SDK's onActivityResult is absent here.
 */
public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() { };
        }
    }
}
