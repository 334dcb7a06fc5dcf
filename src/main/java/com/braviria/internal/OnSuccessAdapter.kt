/*
 * Adapts a Play services success listener to an AppSetIdResumer by casting the result to
 * AppSetIdInfo, so any other result type throws ClassCastException.
 */
package com.braviria.internal

import com.google.android.gms.appset.AppSetIdInfo
import com.google.android.gms.tasks.OnSuccessListener

internal class OnSuccessAdapter(
    private val function: AppSetIdResumer,
) : OnSuccessListener<Any> {
    override fun onSuccess(result: Any) {
        function(result as AppSetIdInfo)
    }
}
