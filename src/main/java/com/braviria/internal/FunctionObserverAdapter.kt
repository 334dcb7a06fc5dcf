/*
 * Wraps a function as a LiveData Observer that calls it with each changed value.
 */
package com.braviria.internal

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserverAdapter(
    private val function: Function1<Any?, Unit>
) : Observer<Any?>, FunctionAdapter {

    /**
     * Equality and hash follow the wrapped function, so two adapters around the same function
     * count as one observer, for example when removing it.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter && function == (other as FunctionAdapter).getFunctionDelegate()
    }

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

    override fun onChanged(value: Any?) {
        function(value)
    }
}
