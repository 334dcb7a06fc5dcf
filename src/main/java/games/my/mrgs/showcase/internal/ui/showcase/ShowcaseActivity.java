/*
 * Hosts the showcase screen as a full-screen activity whose only content is a ShowcaseFragment
 * paired with a ShowcasePresenter over the shared MRGSShowcaseImpl instance. Creation and each
 * configuration change build a new fragment and presenter and replace whatever is in the content
 * frame. Full-screen window mode is applied shortly after creation and again after every focus
 * change.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;

import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.utils.UiUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShowcaseActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The new-task flag lets callers pass a non-activity context such as the application context,
     * which Android requires when starting an activity outside an existing task.
     */
    public static void start(@NonNull Context context) {
        Intent intent = new Intent(context, ShowcaseActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityWithLog(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        settingWindow();
        setContentView(R.layout.mrgs_activity_showcase);
        ShowcaseFragment fragment = ShowcaseFragment.newInstance();

        // The returned presenter is not stored here; its constructor registers it with the
        // fragment through setPresenter, so the fragment holds the reference.
        ShowcasePresenter.newInstance(fragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        settingWindow();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A fresh fragment is inflated for the new configuration, so the layout manager choice,
        // which reads the display size, is made again.
        updateFragment();
    }

    private void updateFragment() {
        ShowcaseFragment fragment = ShowcaseFragment.newInstance();

        ShowcasePresenter.newInstance(fragment, (MRGSShowcaseImpl) MRGSShowcase.getInstance());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment, ShowcaseFragment.TAG)
                .commit();
    }

    private void settingWindow() {
        // Runs 250 ms later on the main looper; each call posts another runnable, so repeated
        // focus changes queue repeated applications.
        handler.postDelayed(() -> UiUtils.applyFullScreenMode(getWindow()), 250);
    }

    // Logs the call and starts the activity unless the intent is null
    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
