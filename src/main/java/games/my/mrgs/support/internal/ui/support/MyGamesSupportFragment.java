package games.my.mrgs.support.internal.ui.support;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.support.MRGSMyGamesSupportLocalization;
import games.my.mrgs.support.MRGSMyGamesSupportWidgetConfig;
import games.my.mrgs.support.R;
import games.my.mrgs.support.internal.common.CompleteDownloadFileReceiver;
import games.my.mrgs.support.internal.common.StartDownloadFileReceiver;
import games.my.mrgs.support.internal.ui.BaseFragment;
import games.my.mrgs.support.internal.utils.LocalizationUtils;

import org.json.JSONObject;

/**
 * The widget page in a WebView. The page closes the widget through the "MRGSSupport" bridge
 * (close()), and hears of its downloads through window.onMRGSDownloadStart(fileId) and
 * window.onMRGSDownloadComplete(isSuccess, fileId).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesSupportFragment extends BaseFragment implements Contract.View {
    static final String TAG = "MyGamesSupportFragment";
    private static final String ARG_CONFIG = "config";

    private Contract.Presenter presenter;
    private WebView webView;
    private View loaderView;
    private StartDownloadFileReceiver startDownloadReceiver;
    private CompleteDownloadFileReceiver completeDownloadReceiver;

    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), this::onPermissionResult);

    @NonNull
    static MyGamesSupportFragment newInstance(@NonNull MRGSMyGamesSupportWidgetConfig config) {
        MyGamesSupportFragment fragment = new MyGamesSupportFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONFIG, config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setPresenter(@NonNull Contract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Nullable
    private MRGSMyGamesSupportLocalization localization() {
        MRGSMyGamesSupportWidgetConfig config = getArguments() != null ? getArguments().getParcelable(ARG_CONFIG) : null;
        return config != null ? config.getLocalization() : null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mrgs_fragment_support, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loaderView = view.findViewById(R.id.loader_view);
        webView = view.findViewById(R.id.web_view);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new JsBridge(), "MRGSSupport");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showLoader(true);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (presenter != null) presenter.onPageLoaded();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame() && presenter != null) {
                    presenter.onPageError(String.valueOf(error.getDescription()));
                }
            }
        });
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (presenter != null) presenter.onDownloadRequested(url, contentDisposition, mimeType);
        });

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else if (presenter != null) {
            presenter.start();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = requireContext();
        startDownloadReceiver = new StartDownloadFileReceiver(fileId -> callPage("onMRGSDownloadStart", JSONObject.quote(fileId)));
        completeDownloadReceiver = new CompleteDownloadFileReceiver((isSuccess, fileId) -> callPage("onMRGSDownloadComplete", isSuccess + "," + JSONObject.quote(fileId)));
        ContextCompat.registerReceiver(context, startDownloadReceiver,
                new IntentFilter("games.my.mrgs.support.action.DOWNLOAD_START"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // The download manager's broadcast comes from another process.
        ContextCompat.registerReceiver(context, completeDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onStop() {
        Context context = requireContext();
        context.unregisterReceiver(startDownloadReceiver);
        context.unregisterReceiver(completeDownloadReceiver);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) presenter.stop();
        webView.destroy();
        super.onDestroyView();
    }

    @Override
    public boolean onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private void callPage(@NonNull String function, @NonNull String args) {
        if (webView != null) {
            webView.evaluateJavascript("window." + function + " && window." + function + "(" + args + ");", null);
        }
    }

    @Override
    public void showLoader(boolean visible) {
        if (loaderView != null) {
            loaderView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void loadUrl(@NonNull String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    @Override
    public boolean hasWritePermission() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void requestWritePermission() {
        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MRGSMyGamesSupportLocalization localization = localization();
            new AlertDialog.Builder(requireContext())
                    .setTitle(LocalizationUtils.getWritePermissionRationaleTitle(requireContext(), localization))
                    .setMessage(LocalizationUtils.getWritePermissionRationaleMessage(requireContext(), localization))
                    .setPositiveButton(LocalizationUtils.getWritePermissionRationaleOkButton(requireContext(), localization),
                            (dialog, which) -> permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    .setNegativeButton(LocalizationUtils.getWritePermissionRationaleCancelButton(requireContext(), localization),
                            (dialog, which) -> presenter.onWritePermissionResult(false))
                    .show();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void onPermissionResult(boolean granted) {
        presenter.onWritePermissionResult(granted);
        // Refused for good: only the app's settings can grant it now.
        if (!granted && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MRGSMyGamesSupportLocalization localization = localization();
            new AlertDialog.Builder(requireContext())
                    .setTitle(LocalizationUtils.getWritePermissionSettingsTitle(requireContext(), localization))
                    .setMessage(LocalizationUtils.getWritePermissionSettingsMessage(requireContext(), localization))
                    .setPositiveButton(LocalizationUtils.getWritePermissionSettingsSettingsButton(requireContext(), localization),
                            (dialog, which) -> MRGSDevice.getInstance().openApplicationDetailsSettings(requireContext()))
                    .setNegativeButton(LocalizationUtils.getWritePermissionSettingsCancelButton(requireContext(), localization),
                            (dialog, which) -> dialog.dismiss())
                    .show();
        }
    }

    @Override
    public void startDownload(@NonNull String url, @Nullable String contentDisposition, @Nullable String mimeType) {
        Context context = requireContext();
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .setTitle(fileName)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            ((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
            StartDownloadFileReceiver.sendEvent(context, fileName);
        } catch (Throwable e) {
            MRGSLog.error(TAG + " couldn't start download of " + url, e);
            callPage("onMRGSDownloadComplete", "false," + JSONObject.quote(fileName));
        }
    }

    @Override
    public void close(@Nullable MRGSError error) {
        if (getActivity() instanceof MyGamesSupportActivity) {
            ((MyGamesSupportActivity) getActivity()).close(error);
        }
    }

    private final class JsBridge {
        @JavascriptInterface
        public void close() {
            webView.post(() -> {
                if (presenter != null) presenter.onCloseRequested(null);
            });
        }
    }
}
