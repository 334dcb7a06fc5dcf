/*
 * Loads an HTML page from the app's assets, fills it through HtmlPageBuilder and hands it to the
 * view, then turns page events into one result. Back presses and load failures report a cancel.
 * The web client reports accepts and refusals through onAgreementAccepted. The result goes out
 * through the ResultReceiver on the main thread, and the view is then closed. This happens at most
 * once per presenter.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import java.io.BufferedReader
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo
internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver,
) : Contract.Presenter {

    /**
     * Guards onAgreementAccepted so that only the first call, whichever path it comes from, sends
     * a result and closes the dialog.
     */
    private val isDialogDismissed = AtomicBoolean(false)
    /**
     * Main-thread handler, so that the result and closeDialog run on the UI thread whatever thread
     * calls onAgreementAccepted.
     */
    private val handler = Handler(Looper.getMainLooper())

    override val backgroundColor: Int get() = showOptions.backgroundColor

    override fun loadContent(context: Context) {
        try {
            val content: String = context.assets
                .open(showOptions.fileName)
                .bufferedReader()
                .use(BufferedReader::readText)
            // An empty asset throws here and lands in the catch, so it reports a cancel just like
            // a missing file.
            check(content.isNotEmpty()) { "html is empty" }
            val html = HtmlPageBuilder(
                projectId = showOptions.projectId,
                publisher = showOptions.publisher,
                html = content,
                host = showOptions.host,
                localization = showOptions.localization
            ).buildHtml()
            view?.onShowContent(html, MIME_TYPE, ENCODING)
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't read html file from assets: " + showOptions.fileName, e)
            // A page that cannot be loaded dismisses with RESULT_CANCELED rather than leaving an
            // empty dialog open.
            onAgreementAccepted(accepted = false)
        }
    }

    override fun onBackPressed() {
        onAgreementAccepted(accepted = false)
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }

    override fun onAgreementAccepted(accepted: Boolean, contact: Boolean) {
        // compareAndSet flips false to true only once; for example, a back press after an accept
        // finds true and does nothing.
        if (isDialogDismissed.compareAndSet(false, true)) {
            handler.post {
                val code = if (accepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = Bundle()
                // The bundle always carries the contact flag, which is false unless the caller
                // passed true.
                data.putBoolean("ADVERTISING_ACCEPT_RESULT", contact)
                resultReceiver.send(code, data)
                // The view is null after onDetach; in that case only the result is sent.
                view?.closeDialog()
            }
        }
    }

    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")
        val activity: Activity? = view?.getActivity()
        if (activity != null) {
            // Either always uses the in-app web activity, or tries an external ACTION_VIEW handler
            // and falls back to the in-app activity when none resolves.
            if (showOptions.isExternalLinksInWebViewAllowed) {
                MRGSWebViewActivity.start(activity, "GDPR", link)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                if (intent.resolveActivity(activity.packageManager) == null) {
                    MRGSWebViewActivity.start(activity, "GDPR", link)
                } else {
                    activity.startActivity(intent)
                }
            }
        }
        // Returns true in every case, so the WebView never loads the link itself, even when no
        // activity is attached.
        return true
    }

    override fun onDetach() {
        // Drops the view reference so a later posted result does not call back into a destroyed
        // dialog.
        view = null
    }

    private companion object {
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "utf-8"
    }
}
