package games.my.mrgs.advertising.internal;

import android.app.DialogFragment;

import androidx.annotation.RestrictTo;

/**
 * Base of the advert screens: a full-screen platform dialog fragment, which the controllers show
 * on the activity's fragment manager and dismiss when the advert closes.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class AdsBaseFragment extends DialogFragment {
}
