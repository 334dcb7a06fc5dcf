/*
 * Shows a web page in a WebView and reports two user events back to whoever opened it. The
 * companion start packs the url and an optional CallbackReceiver, which wraps an
 * OnSubscriptionEvent, into one bundle extra. onCreate reads that bundle back, sets up the toolbar
 * and the WebView, then loads the url. Page script calls the MRGS bridge, whose methods move to
 * the UI thread and send code 100 for continue or 101 for close; back press and toolbar up also
 * close with 101. CallbackReceiver turns those codes into callback calls on the main thread.
 */
package games.my.mrgs.authentication.mygames.internal.ui.subscription

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.BundleCompat

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.authentication.R
import games.my.mrgs.authentication.internal.utils.LogcatWebChromeClient
import games.my.mrgs.internal.utils.EdgeToEdge
import games.my.mrgs.internal.utils.SystemBarStyle
import games.my.mrgs.internal.utils.ThreadUtils

@RestrictTo(RestrictTo.Scope.LIBRARY)
class MyGamesSubscriptionActivity : AppCompatActivity(R.layout.mrgs_activty_my_games_subscription) {
    private var receiver: ResultReceiver? = null
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        // System bar styling is applied before super.onCreate, which is where the constructor's
        // layout gets set as content.
        val newStyle = SystemBarStyle.dark(EdgeToEdge.getDefaultDarkScrim())
        EdgeToEdge.enable(this, newStyle)
        super.onCreate(savedInstanceState)

        // This exit finishes without calling dismiss, so no 101 is sent and a waiting callback
        // never gets onClosed.
        if (!MRGService.getInstance().isInitialized) {
            Log.d("MRGService", "MRGSMyGamesSubscriptionActivity closed, cause: MRGService is not initialized")
            finish()
            return
        }

        val bundle = intent.getBundleExtra("my.games.auth.data")
        val url = bundle?.getString("url")
        // A missing bundle, a missing url and an empty url all end here, again without sending any
        // result code.
        if (url.isNullOrEmpty()) {
            MRGSLog.error("MRGSMyGamesSubscriptionActivity couldn't start Activity, cause: url cannot be null or empty")
            finish()
            return
        }

        // The receiver is optional: it is null when start was called without a callback, and every
        // later send is then skipped by the safe call.
        receiver = BundleCompat.getParcelable(bundle, "receiver", ResultReceiver::class.java)

        // The layout given to the AppCompatActivity constructor was set during super.onCreate, so
        // the view can be found here.
        webView = findViewById(R.id.web_view)!!

        setUpToolbar()
        setUpWebView()

        // Back is routed to dismiss so that leaving this way also reports 101 instead of only
        // finishing.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismiss()
            }
        })

        // The url loads last, after the bridge is attached, so page script can reach MRGS from the
        // first load.
        webView.loadUrl(url)
    }

    private fun setUpToolbar() {
        title = ""
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
    }

    private fun setUpWebView() {
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            acceptCookie()
            setAcceptThirdPartyCookies(webView, true)
        }

        webView.apply {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false

            webChromeClient = LogcatWebChromeClient("MRGSMyGamesSubscriptionActivity")

            // Exposes the bridge to page script under the name MRGS; its two lambdas call this
            // activity's onContinuePressed and dismiss.
            addJavascriptInterface(JSInterface(this@MyGamesSubscriptionActivity::onContinuePressed, this@MyGamesSubscriptionActivity::dismiss), "MRGS")

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        dismiss()
        return true
    }

    private class JSInterface(
        private val onContinuePressed: () -> Unit,
        private val onClose: () -> Unit,
    ) {
        @JavascriptInterface
        fun onContinuePressed() {
            // JavascriptInterface methods run on a WebView background thread, so the work is
            // posted to the UI thread before it touches the receiver or finishes the activity.
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] onContinuePressed")
                onContinuePressed.invoke()
            }
        }

        @JavascriptInterface
        fun closeWindow() {
            ThreadUtils.runOnUiThread {
                MRGSLog.d("MRGSMyGamesAuth [JS] closeWindow")
                onClose.invoke()
            }
        }
    }

    /**
     * This can fire any number of times; the page stays open afterwards.
     */
    private fun onContinuePressed() {
        // 100: continue pressed
        receiver?.send(100, null)
    }

    private fun dismiss() {
        // The isFinishing guard means 101 is sent at most once, even if back, up and closeWindow
        // all arrive.
        if (!isFinishing) {
            // 101: window closed
            receiver?.send(101, null)
            finish()
        }
    }

    interface OnSubscriptionEvent {
        fun onContinuePressed()
        fun onClosed()
    }

    companion object {
        fun start(
            context: Context,
            url: String,
            callback: OnSubscriptionEvent? = null,
        ) {
            val bundle = Bundle()
            bundle.putString("url", url)

            if (callback != null) {
                // When the activity unparcels it, results sent on the copy are delivered to this
                // original object, which holds the callback.
                bundle.putParcelable("receiver", CallbackReceiver(callback))
            }

            val intent = Intent(context, MyGamesSubscriptionActivity::class.java)
            intent.putExtra("my.games.auth.data", bundle)
            context.startActivity(intent)
        }
    }

    /**
     * Results arrive through a main-looper Handler, so the callback methods run on the main
     * thread; 100 and 101 match the codes sent by onContinuePressed and dismiss.
     */
    private class CallbackReceiver(private val callback: OnSubscriptionEvent): ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            when (resultCode) {
                100 -> callback.onContinuePressed()
                101 -> callback.onClosed()
                else -> MRGSLog.error("MRGSMyGamesAuth unknown result code: $resultCode")
            }
        }
    }
}
