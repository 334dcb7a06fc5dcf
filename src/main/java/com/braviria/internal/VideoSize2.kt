/*
 * Carries a view's current and previous edges after a layout pass; width and height use the
 * current edges only.
 */
package com.braviria.internal

/**
 * The video view's new and old bounds after a layout change.
 */
public data class VideoSize2(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
    val oldLeft: Int,
    val oldTop: Int,
    val oldRight: Int,
    val oldBottom: Int,
) {
    val width: Int get() = right - left
    val height: Int get() = bottom - top
}
