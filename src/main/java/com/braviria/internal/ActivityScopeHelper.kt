/*
 * Declares an ActivityBase subclass, built from an Activity, that adds no members of its own.
 */
package com.braviria.internal

import android.app.Activity

internal class ActivityScopeHelper(activity: Activity) : ActivityBase() {}
