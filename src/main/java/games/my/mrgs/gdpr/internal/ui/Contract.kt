/*
 * Defines how the agreement dialog and its presenter talk: the view shows HTML, hides its loader
 * and closes, while the presenter loads content and also takes page events as the web client's
 * listener.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import androidx.annotation.MainThread
import androidx.annotation.RestrictTo

@RestrictTo
internal interface Contract {

    interface View {

        fun getActivity(): Activity?

        fun hideLoader()

        @MainThread
        fun closeDialog()

        fun onShowContent(content: String, mimeType: String, encoding: String)
    }

    interface Presenter : GdprWebViewProcessor.OnProcessorListener {

        val backgroundColor: Int

        fun loadContent(context: Context)

        fun onBackPressed()

        fun onDetach()
    }
}
