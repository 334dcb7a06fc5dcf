/*
 * Shows a web page with a titled toolbar and a loading spinner. start packs the title and URL into
 * the intent. onCreate reads them and closes at once if the URL is null or empty; otherwise it
 * sets up the toolbar and WebView, shows the spinner and loads the page. WebClient hides the
 * spinner after each page finishes, and back first walks the WebView history.
 */
package games.my.mrgs.gdpr.internal.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import games.my.mrgs.MRGS
import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show
import games.my.mrgs.internal.utils.EdgeToEdge
import games.my.mrgs.internal.utils.SystemBarStyle

private const val TAG = "MRGSWebViewActivity"
/**
 * Extra keys written by start and read back in onCreate.
 */
private const val TITLE = "title"
private const val URL = "url"

class MRGSWebViewActivity : AppCompatActivity(R.layout.mrgs_activity_gdpr_web_view) {
    private lateinit var loaderView: ProgressBar
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        EdgeToEdge.enable(this, SystemBarStyle.dark(EdgeToEdge.getDefaultDarkScrim()))
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra(URL)
        if (url.isNullOrEmpty()) {
            Log.d(TAG, "url cannot be null or empty")
            finish()
            return
        }
        // A missing title becomes an empty one rather than an error.
        setUpToolbar(title = intent.getStringExtra(TITLE) ?: "")
        loaderView = findViewById<ProgressBar>(R.id.loader_view)!!
        webView = findViewById<WebView>(R.id.web_view)!!
        setUpWebView(webView = webView)
        // Shown before loading starts; only WebClient hides it again, once a page has finished.
        loaderView.show()
        webView.loadUrl(url)
    }

    private fun setUpToolbar(title: String) {
        setTitle(title)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // supportActionBar may be null, so the up button is set only when one is present.
        supportActionBar?.also {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeButtonEnabled(true)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setUpWebView(webView: WebView) {
        with(webView) {
            webViewClient = WebClient()
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = false
            with(settings) {
                javaScriptEnabled = true
                domStorageEnabled = true
                minimumFontSize = 1
                minimumLogicalFontSize = 1
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    safeBrowsingEnabled = false
                }
            }
        }
    }

    /**
     * The toolbar up arrow acts like back, so it also steps back through page history first.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    @Deprecated("Deprecated in Java")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Link targets stay in the WebView history; only when none remain does back close the
        // activity.
        if (webView.canGoBack()) {
            webView.goBack()
            return
        }
        super.onBackPressed()
    }

    /**
     * Runs from a delayed post; any exception is logged instead of propagated.
     */
    private fun hideLoader() {
        try {
            loaderView.hide()
        } catch (e: Exception) {
            Log.e(TAG, "Hide loader failed: ${e.message}", e)
        }
    }

    private inner class WebClient : WebViewClient() {

        private val handler = Handler(Looper.getMainLooper())

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Waits 250 ms on the main looper before hiding; onPageFinished fires for every page,
            // including back navigation, so each page schedules its own hide.
            handler.postDelayed(this@MRGSWebViewActivity::hideLoader, 250)
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.e(TAG, "MRGSGDPRWebViewClient#onReceivedSslError: $error")
            if (!MRGS.isISRGSupported()) {
                Log.e(TAG, "MRGSGDPRWebViewClient#onReceivedSslError - ISRG root is not supported on this device.")
            }
            // Only logs; the decision stays with the base WebViewClient, which by default cancels
            // the load.
            super.onReceivedSslError(view, handler, error)
        }
    }

    companion object {
        fun start(context: Context, title: String?, url: String) {
            val intent = Intent(context, MRGSWebViewActivity::class.java)
            intent.putExtra(TITLE, title)
            intent.putExtra(URL, url)
            context.startActivity(intent)
        }
    }
}
