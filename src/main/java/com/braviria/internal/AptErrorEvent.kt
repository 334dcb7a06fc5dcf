/*
 * Player event that carries an optional AptError along with the script type that raised it.
 */
package com.braviria.internal

import com.braviria.ads.AptError

internal class AptErrorEvent(source: ScriptType, val error: AptError?) : PlayerEvent(source)
