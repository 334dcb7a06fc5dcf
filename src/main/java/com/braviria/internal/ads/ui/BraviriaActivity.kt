/*
 * Host activity that adds the fragment named in its launch extras and keeps the window's immersive
 * mode in step with those extras. onCreate closes the activity at once when the SDK isn't
 * initialized or when the extras can't produce a fragment, logging the error in the second case.
 * The fragment is added only when the fragment manager is empty. onWindowFocusChanged reads the
 * same extras again to reapply immersive mode.
 */
package com.braviria.internal.ads.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.braviria.Braviria
import com.braviria.R
import com.braviria.internal.ActivityStartErrorMessage
import com.braviria.internal.BooleanParcelable
import com.braviria.internal.LogCategory
import com.braviria.internal.setImmersiveMode

/**
 * Hosts the fragment named in the launch intent's extras.
 */
internal class BraviriaActivity : AppCompatActivity(R.layout.braviria_activity_layout) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        // Nothing can be shown before the SDK is initialized, so the activity closes without
        // adding a fragment.
        if (!Braviria.instance.isInitialized) {
            finish()
            return
        }
        // Display cutout mode exists only from Android P, so older versions keep the default
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // A recreated activity already holds its restored fragment; adding another here would
        // stack a duplicate.
        if (supportFragmentManager.fragments.isEmpty()) {
            try {
                val extras = intent.getBundleExtra("extras") ?: error("Extras cannot be null")
                // The fragment class is loaded by name through reflection; a missing or unknown
                // name throws, and the catch below logs it and closes the activity.
                val fragmentClass = extras.getString("fragment")?.let { Class.forName(it) } ?: error("Fragment cannot be null")
                val fragmentData = extras.getBundle("data")
                supportFragmentManager.beginTransaction()
                    .add(R.id.content_frame, fragmentClass as Class<out Fragment>, fragmentData)
                    .commit()
            } catch (e: Exception) {
                LogCategory.ADS.track(e, ActivityStartErrorMessage)
                finish()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive mode is reapplied on every focus gain; without extras or without a
            // BooleanParcelable under "activity_settings" the window is left unchanged.
            val extras = intent.getBundleExtra("extras") ?: return
            val activitySettings = extras.getParcelable<Parcelable>("activity_settings") as? BooleanParcelable
            if (activitySettings != null) {
                window.setImmersiveMode(activitySettings.enabled)
            }
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }
}
