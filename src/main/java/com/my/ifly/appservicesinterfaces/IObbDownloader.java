/*
 * Lets a game start its main activity once OBB downloading has been handled by a backend chosen at
 * runtime.
 */
package com.my.ifly.appservicesinterfaces;

import android.app.Activity;

public interface IObbDownloader {

    /**
     * The implementation calls startMainActivity when the app may continue; the dummy
     * implementation calls it from Init.
     */
    public interface Callbacks {
        public void startMainActivity();
    }

    public boolean IsPrefferedImplementation();
    public void Init(Activity activity, boolean bExit, Callbacks callbacks, ObbDownloaderSettings settings);
    public void OnStart();
    public void OnStop();
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
