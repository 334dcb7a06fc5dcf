/*
 * Logs each reported device orientation and then runs the change callback; events arrive only
 * after enable() is called on the listener.
 */
package com.braviria.internal

import android.content.Context
import android.view.OrientationEventListener

internal class OrientationListener(
    context: Context,
    private val onChange: () -> Unit
) : OrientationEventListener(context) {

    override fun onOrientationChanged(orientation: Int) {
        LogCategory.ADS.log(OrientationChangedMessage(orientation))
        onChange.invoke()
    }
}
