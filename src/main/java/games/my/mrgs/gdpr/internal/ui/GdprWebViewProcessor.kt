/*
 * WebViewClient that turns navigation inside the agreement page into listener calls. A load of
 * about:blank counts as the page's finish signal: after it, further navigation is blocked, and
 * after a short delay the URL's flags decide whether to report acceptance. Every other URL goes to
 * onOpenExternalLink. Load errors report a refusal, and page completion is forwarded.
 */
package games.my.mrgs.gdpr.internal.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.RestrictTo

@RestrictTo
internal class GdprWebViewProcessor(private val listener: OnProcessorListener) : WebViewClient() {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once about:blank is seen; from then on every URL load is swallowed until the delayed
     * dismissal runs.
     */
    private var isFinishing = false

    override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
        if (isFinishing) {
            return true
        }
        return when {
            url.startsWith("about:blank") -> {
                isFinishing = true
                // Dismiss after a short delay
                handler.postDelayed({ dismissIfNeeded(url) }, 128)
                true
            }
            else -> listener.onOpenExternalLink(url)
        }
    }

    @Suppress("Deprecation")
    override fun onReceivedError(view: WebView, errorCode: Int, desc: String, url: String) {
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onReceivedError: $desc ($errorCode)")
        listener.onAgreementAccepted(false)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished()
    }

    private fun dismissIfNeeded(url: String) {
        // These are plain substring checks. For example, about:blank?checkboxAgree&checkboxContact
        // gives (true, true), while a URL without checkboxAgree reports nothing.
        val isAdsAgreed = url.contains("checkboxAgree")
        val isAdsContactAgreed = url.contains("checkboxContact")
        if (isAdsAgreed) {
            listener.onAgreementAccepted(true, isAdsContactAgreed)
        }
    }

    internal interface OnProcessorListener {
        fun onAgreementAccepted(accepted: Boolean, contact: Boolean = false)
        fun onOpenExternalLink(link: String): Boolean
        fun onPageFinished()
    }
}
