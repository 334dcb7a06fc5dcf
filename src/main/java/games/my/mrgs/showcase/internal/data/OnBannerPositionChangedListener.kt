/*
 * Reports the first completely visible item of a RecyclerView with a LinearLayoutManager each time
 * scrolling settles at a new position; setEnabled(false) mutes these reports.
 */
package games.my.mrgs.showcase.internal.data

import androidx.annotation.RestrictTo
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

@RestrictTo
class OnBannerPositionChangedListener(
    private val onFirstVisibleItemPositionChangedListener: (position: Int) -> Unit
) : RecyclerView.OnScrollListener() {

    /**
     * Starting at 0 means that first settling on item 0 triggers no callback.
     */
    private var lastKnownPosition = 0
    private var isEnabled: Boolean = true

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (!isEnabled || newState != RecyclerView.SCROLL_STATE_IDLE) {
            return
        }

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition()
        // NO_POSITION, returned when no item is fully visible, is ignored, and the stored position
        // stays as it was.
        if (firstVisible != RecyclerView.NO_POSITION && lastKnownPosition != firstVisible) {
            lastKnownPosition = firstVisible
            onFirstVisibleItemPositionChangedListener.invoke(firstVisible)
        }
    }
}
