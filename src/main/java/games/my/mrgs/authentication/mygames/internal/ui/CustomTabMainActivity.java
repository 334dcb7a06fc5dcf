/*
 * Runs the browser login in a Custom Tab and routes the redirect back to a MyGamesLoginController.
 * On first launch it reads parameters from the EXTRA_PARAMS bundle, builds the controller and
 * opens the tab for a result. After recreation it rebuilds the controller from saved state without
 * reopening the tab. A redirect arrives as an ACTION_VIEW intent, in onCreate or onNewIntent, and
 * is handed to the controller. If the tab closes as cancelled, dismissal is postponed so that a
 * redirect arriving just afterwards can cancel it.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.CustomTab;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.utils.MRGSStringUtils;

public final class CustomTabMainActivity extends Activity
        implements WebViewInterface
{
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    private static final int CHROME_CUSTOM_TAB_REQUEST_CODE = 1894;

    private WebViewController webViewController;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a dismissal is scheduled on the main-thread handler; cleared when a new
     * intent cancels it.
     */
    @Nullable private Runnable postponedDismiss;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MRGSLog.vp("MRGSMyGames CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        Bundle bundle = savedInstanceState;
        // A saved bundle means the tab is already open, so only the controller is restored.
        if (bundle != null) {
            webViewController = createController(bundle);
        } else {
            bundle = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (bundle != null && !bundle.isEmpty()) {
                webViewController = createController(bundle);
                String customTabPackage = webViewController.getCustomTabPackage();
                if (MRGSStringUtils.isEmpty(customTabPackage)) {
                    MRGSLog.error("MRGSMyGames CustomTabMainActivity, CustomTab package cannot be null or empty");
                    finish();
                    return;
                }
                CustomTab customTab = new CustomTab(webViewController.getUrl(), customTabPackage);
                if (!customTab.openCustomTabForResult(this, CHROME_CUSTOM_TAB_REQUEST_CODE)) {
                    MRGSLog.error("MRGSMyGames couldn't launch browser: " + customTabPackage);
                    finish();
                    return;
                }
            } else {
                MRGSLog.vp("MRGSMyGames CustomTabMainActivity extras can't be null or empty");
                finish();
                return;
            }
        }
        // Runs on every path that did not finish, so an activity started directly with the
        // redirect intent handles it here.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        MRGSLog.d("MRGSMyGames CustomTabMainActivity onNewIntent " + intent);
        // Cancels any pending dismissal before handling the redirect; otherwise the activity could
        // finish just as the login succeeds.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent)
    {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            String uri = intent.getDataString();
            MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin " + uri);
            // A redirect the controller does not accept ends the flow, closing both the controller
            // and the activity.
            if (!webViewController.shouldOverrideUrlLoading(uri)) {
                MRGSLog.d("MRGSMyGames CustomTabMainActivity tryHandleLogin failed");
                webViewController.dismiss();
                dismiss();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        webViewController.dismiss();
    }

    private WebViewController createController(Bundle bundle)
    {
        return new MyGamesLoginController(this, bundle);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores controller state so onCreate can rebuild it through createController after
        // recreation.
        webViewController.saveStateToBundle(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result (RESULT_CANCELED, 0) from this tab schedules a dismissal, 100 ms
        // later.
        if (requestCode == CHROME_CUSTOM_TAB_REQUEST_CODE && resultCode == 0) {
            if (!isFinishing()) {
                postponedDismiss = () -> {
                    MRGSLog.vp("MRGSMyGames CustomTabMainActivity onActivityResult with resultCode: " + resultCode);
                    webViewController.dismiss();
                    dismiss();
                };
                // delayed so that a redirect arriving in onNewIntent can cancel the dismissal
                handler.postDelayed(postponedDismiss, 100);
            }
        }
    }

    @Override
    public void dismiss()
    {
        // Repeated calls return early once the activity is finishing.
        if (isFinishing()) {
            return;
        }

        finish();
    }
}
