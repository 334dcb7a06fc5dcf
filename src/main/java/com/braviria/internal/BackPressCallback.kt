/*
 * Swallows back presses while registered and enabled, so the default back action never runs.
 */
package com.braviria.internal

import androidx.activity.OnBackPressedCallback

/**
 * Keeps the back button from closing the ad; the ad closes itself when it ends.
 */
internal class BackPressCallback : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {}
}
