/*
 * Callback for library code that receives an Activity result along with its request code, result
 * code and Intent.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface OnActivityResultListener {
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
