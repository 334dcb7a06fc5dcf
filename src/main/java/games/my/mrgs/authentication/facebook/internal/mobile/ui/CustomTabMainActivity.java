/*
 * Runs a Facebook dialog in a browser custom tab and routes the browser's redirect back to a
 * controller. On first creation it builds the controller from the intent's parameter bundle and
 * opens the controller's URL for result. After recreation it rebuilds the controller from saved
 * state instead. A redirect arrives as an ACTION_VIEW intent through onCreate or onNewIntent and
 * goes to shouldOverrideUrlLoading. If the tab comes back canceled, the dismissal is delayed so
 * that a redirect arriving just after it can call it off.
 */
package games.my.mrgs.authentication.facebook.internal.mobile.ui;

import android.app.Activity;
import android.content.Context;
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

/**
 * This Activity handles the customtab authentications for Facebook
 */
public class CustomTabMainActivity extends Activity implements WebViewInterface {

    /**
     * Key for the Bundle that newIntent attaches. Both keys are prefixed with the simple class
     * name.
     */
    public static final String EXTRA_PARAMS = CustomTabMainActivity.class.getSimpleName() + ".extra_params";
    public static final String EXTRA_URL = CustomTabMainActivity.class.getSimpleName() + ".extra_url";
    private WebViewController webViewController;
    @Nullable
    private Runnable postponedDismiss;
    private final Handler handler = new Handler(Looper.getMainLooper());


    @NonNull
    public static Intent newIntent(@NonNull Context context, @NonNull Bundle extras) {
        // The resulting intent has no action, so the tryHandleLogin call in onCreate does nothing
        // for a launch made this way.
        return new Intent(context, CustomTabMainActivity.class).putExtra(EXTRA_PARAMS, extras);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onCreate " + savedInstanceState);
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // On restore the controller comes from the bundle written in onSaveInstanceState, and
            // the custom tab is not opened again.
            webViewController = createController(savedInstanceState);

        } else {
            Bundle extras = getIntent().getBundleExtra(EXTRA_PARAMS);
            if (extras == null) {
                MRGSLog.error("MRGSFacebook CustomTabMainActivity, CustomTab package cannot be null or empty");
                finish();
                return;
            }
            webViewController = createController(extras);
            String customTabPackage = webViewController.getCustomTabPackage();
            if (MRGSStringUtils.isEmpty(customTabPackage)) {
                MRGSLog.error("MRGSFacebook Custom tabs package - extras is null or empty");
                finish();
                return;
            }
            CustomTab customTab = new CustomTab(webViewController.getUrl(), customTabPackage);
            // Request code 1994 is what onActivityResult matches to recognise the tab's result.
            if (!customTab.openCustomTabForResult(this, 1994)) {
                MRGSLog.error("MRGSFacebook couldn't launch browser: " + customTabPackage);
                finish();
                return;
            }
        }
        // Handles the case where the activity is created directly by a redirect ACTION_VIEW
        // intent; any other action is ignored.
        tryHandleLogin(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        MRGSLog.vp("MRGSFacebook CustomTabMainActivity onNewIntent " + intent);
        // A redirect has arrived, so the delayed cancel must not run; otherwise the controller
        // would also report a cancellation.
        if (postponedDismiss != null) {
            handler.removeCallbacks(postponedDismiss);
            postponedDismiss = null;
        }
        super.onNewIntent(intent);
        tryHandleLogin(intent);
    }

    private void tryHandleLogin(Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String url = intent.getDataString();
            MRGSLog.vp("MRGSFacebook CustomTabMainActivity tryHandleLogin : " + url);
            // The boolean result is ignored. A controller that handles the URL closes this
            // activity itself through dismiss.
            webViewController.shouldOverrideUrlLoading(url);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after finishing so the controller can report a cancellation to its caller.
        webViewController.dismiss();
    }

    /**
     * Chooses by DIALOG_TYPE: "LOGIN" gives LoginController, "SHARE" gives ShareController, and
     * any other value gives GameRequestController, including "REQUEST" or a missing type.
     */
    private WebViewController createController(@NonNull Bundle extra) {
        String type = extra.getString("DIALOG_TYPE");
        if ("LOGIN".equals(type)) {
            return new LoginController(this, extra);
        } else if ("SHARE".equals(type)) {
            return new ShareController(this, extra);
        } else {
            return new GameRequestController(this, extra);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the keys the controller needs so that createController can rebuild it after
        // recreation.
        webViewController.saveStateToBundle(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a canceled result for request 1994 is acted on. The 100 ms delay gives an incoming
        // redirect time to reach onNewIntent and remove the task.
        if (requestCode == 1994 && resultCode == RESULT_CANCELED) {
            postponedDismiss = () -> {
                MRGSLog.vp("MRGSFacebook CustomTabMainActivity onActivityResult with resultCode: " + requestCode);
                webViewController.dismiss();
                CustomTabMainActivity.this.dismiss();
            };
            handler.postDelayed(postponedDismiss, 100);
        }
    }

    @Override
    public void dismiss() {
        // Guards against finishing twice when both the controller's close and the delayed task
        // call dismiss.
        if (!isFinishing()) {
            finish();
        }
    }
}
