/*
 * An activity that exists only to host the playable advert's fragment and passes its start
 * arguments on to it.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

/**
 * Hosts the playable advert's fragment; the controller finishes this activity when the advert
 * closes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlayableAdsActivity extends Activity {

    /**
     * The arguments are copied into the intent's extras, which onCreate hands to the fragment
     * unchanged.
     */
    public static void start(@NonNull Activity activity, @NonNull Bundle args) {
        Intent intent = new Intent(activity, PlayableAdsActivity.class);
        intent.putExtras(args);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a restart the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            PlayableAdsFragment fragment = PlayableAdsFragment.newFragmentInstance();
            // The fragment receives exactly the bundle given to start.
            fragment.setArguments(getIntent().getExtras());
            fragment.show(getFragmentManager(), PlayableAdsFragment.class.getSimpleName());
        }
    }
}
