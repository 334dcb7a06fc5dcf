// Stand-in for OMID's AdSession: keeps its ad view and whether it was started or finished.
package com.iab.omid.library.mygames.adsession;

import android.view.View;
import com.iab.omid.library.mygames.Omid;

public abstract class AdSession {
    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        return new AdSession() {
        };
    }

    private View adView;
    private boolean started;
    private boolean finished;

    public void registerAdView(View view) {
        if (!finished) {
            adView = view;
        }
    }

    public void start() {
        if (!finished) {
            started = true;
        }
    }

    public void finish() {
        finished = true;
        adView = null;
    }

    public View getAdView() {
        return adView;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isFinished() {
        return finished;
    }
}
