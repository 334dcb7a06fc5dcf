/*
 * DialogFragment that shows the agreement page in a full-screen WebView, with a spinner on top.
 * onCreate builds a GdprPresenter from the parcelable arguments that show sets, so the fragment
 * has to be opened through show. The presenter then drives everything: onViewCreated asks it to
 * load content, the WebView client forwards page events to it, and it calls back to show the HTML,
 * hide the spinner and close. onDestroyView detaches the presenter and drops it.
 */
package games.my.mrgs.gdpr.internal.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.annotation.MainThread
import androidx.annotation.RestrictTo
import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

@RestrictTo
internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    /**
     * Runs the delayed swap from loader to page on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private var presenter: Contract.Presenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("MRGSGDPR", "MRGSGDPRDialog#onCreate")
        // Both arguments are required; a missing one throws, since the presenter cannot be built
        // without them.
        val showOptions = arguments.getParcelable<ShowOptions>("show_options")
            ?: throw IllegalArgumentException("Required value was null.")
        val resultReceiver: ResultReceiver = arguments.getParcelable("receiver")
            ?: throw IllegalArgumentException("Required value was null.")
        presenter = GdprPresenter(this, showOptions, resultReceiver)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses go to the presenter, which sends a cancel result, instead of the Dialog's
        // default cancel.
        return object : Dialog(activity!!, R.style.GDPRTheme) {
            override fun onBackPressed() {
                presenter!!.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val rootContainer = FrameLayout(context)
        rootContainer.setBackgroundColor(presenter!!.backgroundColor)
        // Full-screen mode is applied again on every window focus change.
        rootContainer.viewTreeObserver.addOnWindowFocusChangeListener { applyFullScreenMode(this@MRGSGDPRDialog) }

        val webView = WebView(rootContainer.context)
        // Stays invisible behind the spinner until hideLoader reveals it after the page finishes.
        webView.visibility = View.INVISIBLE
        webView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        // The presenter also serves as the client's listener, so link clicks, errors and page
        // completion reach it directly.
        webView.webViewClient = GdprWebViewProcessor(presenter!!)
        webView.webChromeClient = WebViewLogger("MRGSGDPR")
        webView.settings.apply {
            @SuppressLint("SetJavaScriptEnabled")
            javaScriptEnabled = true
            domStorageEnabled = true
            // Minimums of 1 keep the WebView from enlarging small text that the page sets.
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            if (Build.VERSION.SDK_INT >= 26) {
                safeBrowsingEnabled = false
            }
        }
        this.webView = webView
        rootContainer.addView(webView)

        val progressBar = ProgressBar(rootContainer.context)
        progressBar.visibility = View.VISIBLE
        progressBar.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER
        }
        this.progressBar = progressBar
        rootContainer.addView(progressBar)

        return rootContainer
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Loading starts only after the view exists, because onShowContent writes into webView, a
        // lateinit set in onCreateView.
        presenter!!.loadContent(activity!!)
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        // The HTML is loaded inline with no base URL and no history URL.
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    override fun hideLoader() {
        // Swaps the spinner for the WebView 50 ms after the presenter reports the page finished.
        handler.postDelayed(
            {
                progressBar.hide()
                webView.show()
            },
            50
        )
    }

    // should be called on UI-thread
    @MainThread
    override fun closeDialog() {
        webView.stopLoading()
        // When no dialog exists, showsDialog is cleared before dismissing.
        // dismissAllowingStateLoss lets the dismissal run even after the host activity has saved
        // its state.
        if (dialog == null) {
            showsDialog = false
        }
        dismissAllowingStateLoss()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Intentionally does not save any state
    }

    override fun onDestroyView() {
        // Detaching first clears the presenter's view reference, so a pending posted result cannot
        // reach this fragment after its views are gone.
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }

    companion object {

        /**
         * The only place that fills in the arguments onCreate requires; it shows the dialog
         * through the platform fragment manager under the tag MRGSGDPR.
         */
        fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            MRGSGDPRDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("receiver", receiver)
                    putParcelable("show_options", showOptions)
                }
            }.show(activity.fragmentManager, "MRGSGDPR")
        }
    }
}
