/*
 * Declares an ActivityBase subclass whose constructor takes an Activity but does not store it.
 */
package com.braviria.internal

import android.app.Activity

internal class ActivityScope(activity: Activity) : ActivityBase()
