/*
 * Provides the shared lifecycle for activities that only host Didomi screens. The subclass's
 * listener is registered with the Didomi singleton in onCreate. It is removed either when the
 * subclass calls closeActivity or in onDestroy, whichever comes first.
 */
package games.my.mrgs.didomi.internal.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener

internal abstract class BaseProxyActivity : AppCompatActivity() {

    /**
     * Must be non-null by the time onCreate runs, or the !! there throws; it is set to null once
     * unregistered.
     */
    protected abstract var didomiListener: EventListener?

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Didomi.getInstance().addEventListener(didomiListener!!)
    }

    protected fun closeActivity() {
        // Skipping when already finishing keeps a repeated hide event from releasing and finishing
        // twice.
        if (!isFinishing) {
            releaseListener()
            finish()
        }
    }

    private fun releaseListener() {
        val listener = didomiListener
        if (listener != null) {
            Didomi.getInstance().removeEventListener(listener)
        }
        // Clearing the field turns the later call from onDestroy into a no-op instead of a second
        // removal.
        didomiListener = null
    }

    override fun onBackPressed() {
        // Back navigation is intentionally ignored
    }

    override fun onDestroy() {
        super.onDestroy()
        releaseListener()
    }
}
