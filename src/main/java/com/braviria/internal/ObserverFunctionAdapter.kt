/*
 * Adapts a Kotlin function to a LiveData Observer, forwarding each value to it. Equality and hash
 * code follow the wrapped function, so two adapters around the same function are interchangeable.
 */
package com.braviria.internal

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ObserverFunctionAdapter(private val callback: (Any?) -> Unit) :
    Observer<Any?>, FunctionAdapter {

    override fun onChanged(value: Any?) {
        callback.invoke(value)
    }

    /**
     * Equal to any Observer that is also a FunctionAdapter whose delegate equals this callback,
     * even if it is another class.
     */
    override fun equals(other: Any?): Boolean =
        (other is Observer<*> && other is FunctionAdapter) && callback == other.functionDelegate

    override fun getFunctionDelegate(): Function<*> = callback

    override fun hashCode(): Int {
        return callback.hashCode()
    }
}
