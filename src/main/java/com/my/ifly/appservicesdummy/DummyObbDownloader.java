/*
 * Stands in for an OBB downloader that never downloads: initialisation hands control straight back
 * to the caller, and the lifecycle and permission hooks do nothing.
 */
package com.my.ifly.appservicesdummy;

import android.app.Activity;

import com.my.ifly.appservicesinterfaces.IObbDownloader;
import com.my.ifly.appservicesinterfaces.ObbDownloaderSettings;

public class DummyObbDownloader implements IObbDownloader {

    @Override
    public boolean IsPrefferedImplementation() {

        return false;
    }

    @Override
    public void Init(Activity activity, boolean bExit, IObbDownloader.Callbacks callbacks, ObbDownloaderSettings settings) {
        // The main activity is started at once and settings and bExit are ignored, so callbacks
        // must be non-null here.
        callbacks.startMainActivity();
    }

    @Override
    public void OnStart() {

    }

    @Override
    public void OnStop()
    {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }
}
