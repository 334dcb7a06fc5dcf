/*
 * Sends system back presses to an overridable onBackPressed. A subclass returns true to consume
 * the press; otherwise the press passes on to the activity.
 */
package games.my.mrgs.support.internal.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.fragment.app.Fragment;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BaseFragment extends Fragment {
    private OnBackPressedCallback onBackPressedCallback;

    @CallSuper
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (onBackPressed()) {
                    return;
                }

                // The callback is disabled before calling the activity again, so the dispatcher
                // does not route the press back here in a loop.
                setEnabled(false);
                requireActivity().onBackPressed();
            }
        };

        // Tying the callback to the view's lifecycle owner lets the dispatcher drop it when the
        // view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), onBackPressedCallback);
    }

    @Override
    public void onDestroyView() {
        Activity activity = getActivity();
        if (activity != null) {
            // The callback is removed explicitly only when the activity is finishing.
            if (activity.isFinishing()) {
                removeOnBackPressCallback();
            }
        }

        super.onDestroyView();
    }

    private void removeOnBackPressCallback() {
        if (onBackPressedCallback != null && onBackPressedCallback.isEnabled()) {
            onBackPressedCallback.setEnabled(false);
            onBackPressedCallback.remove();
        }
    }

    public boolean onBackPressed() {
        return false;
    }
}
