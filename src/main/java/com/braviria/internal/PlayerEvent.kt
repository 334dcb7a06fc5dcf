/*
 * The base of player events. Every event records whether the script or the native player produced
 * it, and only error events set a level. DataEvent always comes from the native side and carries a
 * level, while the other events leave the level null.
 */
package com.braviria.internal

import com.braviria.ads.AptError

/**
 * An event of the ad player, from the ad's script or from the native player; errors carry a level.
 */
internal abstract class PlayerEvent(val source: ScriptType, val level: ErrorLevel? = null)

/** An error met while playing, reported to the script and, when fatal, to the listener. */
internal class DataEvent(val error: AptError, errorLevel: ErrorLevel) : PlayerEvent(ScriptType.NATIVE, errorLevel)

/**
 * The caller chooses the source, unlike the other events here.
 */
internal class BackgroundColorEvent(source: ScriptType, val color: Int) : PlayerEvent(source)

internal class HideEvent : PlayerEvent(ScriptType.JS)

/** The script asked to close the ad. */
internal class CloseEvent : PlayerEvent(ScriptType.JS)

/** The page finished loading and the fragment is resumed. */
internal class ReadyEvent : PlayerEvent(ScriptType.NATIVE)

/** The video's duration is known. */
internal class ReadyEvent2 : PlayerEvent(ScriptType.NATIVE)
