package games.my.mrgs.support.internal.ui.support;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.MyGamesSupportImpl;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;

/**
 * Hosts the widget fragment; the close, by the page, the action bar or back, reaches the caller's
 * UiCallbackProxy once.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesSupportActivity extends AppCompatActivity {
    private static final String EXTRA_CONFIG = "games.my.mrgs.support.extra.CONFIG";
    private static final String EXTRA_CALLBACK = "games.my.mrgs.support.extra.CALLBACK";

    @Nullable
    private ResultReceiver callback;
    @Nullable
    private MRGSError error;

    public static void show(@NonNull Activity activity, @NonNull MRGSMyGamesSupportWidgetConfig config, @NonNull UiCallbackProxy callback) {
        Intent intent = new Intent(activity, MyGamesSupportActivity.class);
        intent.putExtra(EXTRA_CONFIG, config);
        intent.putExtra(EXTRA_CALLBACK, callback);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        intent.setExtrasClassLoader(MRGSMyGamesSupportWidgetConfig.class.getClassLoader());
        MRGSMyGamesSupportWidgetConfig config = intent.getParcelableExtra(EXTRA_CONFIG);
        callback = intent.getParcelableExtra(EXTRA_CALLBACK);
        MyGamesSupportImpl support = ((MyGamesSupportWrapper) MRGSMyGamesSupport.getInstance()).getImpl();
        if (config == null || support == null) {
            close(new MRGSError(MRGSMyGamesSupport.UNKNOWN_ERROR, "Support widget was opened without its config."));
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (config.isFullscreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (actionBar != null) actionBar.hide();
        } else if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setContentView(R.layout.mrgs_activity_support);

        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (!(fragment instanceof MyGamesSupportFragment)) {
            fragment = MyGamesSupportFragment.newInstance(config);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment, MyGamesSupportFragment.TAG)
                    .commitNow();
        }
        new MyGamesSupportPresenter((MyGamesSupportFragment) fragment, config, support);
    }

    @Override
    public boolean onSupportNavigateUp() {
        close(null);
        return true;
    }

    void close(@Nullable MRGSError error) {
        this.error = error;
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A change of configuration rebuilds the screen; only the real close answers the caller.
        if (isFinishing() && callback != null) {
            UiCallbackProxy.close(callback, error);
            callback = null;
        }
    }
}
