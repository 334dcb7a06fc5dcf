/*
 * Applies each player event from a flow to the hosting AdFragment and its view model: video
 * visibility, play, resume and pause, volume and looping, size and position, orientation,
 * background colour, opening URLs and finishing. Playback, pause, volume and looping failures are
 * caught, wrapped in their own exception type, reported under LogCategory.ADS and sent back to the
 * view model as an ERROR-level DataEvent instead of being rethrown. Successful play, resume and
 * pause report the native state back with the current volume.
 */
package com.braviria.internal

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import kotlin.NoWhenBranchMatchedException

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerEventCollector(
    private val player: AdFragment
) : FlowCollector<PlayerEvent> {
    /**
     * Runs once per collected event; the when is a statement, so an event type with no branch here
     * is ignored.
     */
    override suspend fun emit(value: PlayerEvent) {
        when (val event = value) {
            is JsSourceConfig -> {
                val videoView = player.videoView
                if (videoView.visibility != View.VISIBLE) {
                    videoView.visibility = View.VISIBLE
                }
            }

            is HideEvent -> {
                val videoView = player.videoView
                if (videoView.visibility != View.INVISIBLE) {
                    videoView.visibility = View.INVISIBLE
                }
            }

            is JsSource -> {
                try {
                    val volume = player.currentVolume
                    val playbackActive = player.isPlaybackActive()
                    val videoView = player.videoView
                    // Seeking to 0 first means this branch restarts the video from the beginning
                    // rather than resuming it.
                    videoView.seekTo(0)
                    videoView.start()
                    // The flag and volume were read before start(), so they describe the player as
                    // it was before playing.
                    player.viewModel.dispatchEvent(NativeFlagEvent(playbackActive, volume))
                } catch (e: Exception) {
                    val error = PlayVideoException("Couldn't play video", e)
                    LogCategory.ADS.report(error, PlayVideoErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is JsSourceMessage -> {
                try {
                    val playbackActive = player.isPlaybackActive()
                    val volume = player.currentVolume
                    val videoView = player.videoView
                    // Both values above were read before this call; start() runs only while the
                    // player reports playback active, yet the state is reported either way.
                    if (player.isPlaybackActive()) {
                        videoView.start()
                    }
                    player.viewModel.dispatchEvent(NativeFlagEvent(playbackActive, volume))
                } catch (e: Exception) {
                    val error = VideoResumeException(e)
                    LogCategory.ADS.report(error, ResumeVideoErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is PauseEvent -> {
                try {
                    val volume = player.currentVolume
                    player.videoView.pause()
                    // Sends a fixed true flag with the volume read before pausing.
                    player.viewModel.dispatchEvent(NativeStateEvent(true, volume))
                } catch (e: Exception) {
                    val error = PauseVideoException(e)
                    LogCategory.ADS.report(error, PauseVideoErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is BackgroundColorEvent -> {
                val color = event.color
                // The colour is applied to the container, kept on the view model and echoed as a
                // NATIVE BackgroundColorEvent.
                player.containerLayout.setBackgroundColor(color)
                player.viewModel.backgroundColor = color
                player.viewModel.dispatchEvent(BackgroundColorEvent(ScriptType.NATIVE, color))
            }

            is OrientationEvent -> {
                val orientation = event.orientation
                val activity = player.activity
                // With no attached activity, the orientation request is dropped.
                if (activity != null) {
                    // Maps the requested orientation to the activity's screen orientation.
                    activity.requestedOrientation = when (orientation.ordinal) {
                        // The mapping goes by enum ordinal, so reordering Orientation changes it;
                        // an ordinal above 2 throws NoWhenBranchMatchedException, which emit does
                        // not catch.
                        0 -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        1 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        2 -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        else -> throw NoWhenBranchMatchedException()
                    }
                }
            }

            is SourceEvent -> {
                try {
                    // Muting applies volume 0, while the unmute branch applies the fragment's
                    // unmuteVolume rather than a fixed level.
                    player.applyVolume(0)
                } catch (e: Exception) {
                    val error = MuteVideoException(e)
                    LogCategory.ADS.report(error, MuteVideoErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is DefaultSourceWrapper -> {
                try {
                    player.applyVolume(player.unmuteVolume)
                } catch (e: Exception) {
                    val error = UnmutePlayerException(e)
                    LogCategory.ADS.report(error, UnmuteVideoErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is SourceWithRange -> {
                // The event's offset is passed unchanged as the volume level.
                val volume = event.offset
                try {
                    player.applyVolume(volume)
                } catch (e: Exception) {
                    val error = SetVolumeException(e)
                    LogCategory.ADS.report(error, VolumeErrorMessage)
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is JsEvent -> {
                val enabled = event.enabled
                try {
                    // The flag is kept on the fragment even when mediaPlayer is null; only the
                    // player write is skipped then.
                    player.loopingEnabled = enabled
                    player.mediaPlayer?.isLooping = enabled
                } catch (e: Exception) {
                    val error = PlayerLoopException(e)
                    LogCategory.ADS.report(error, LoopErrorMessage())
                    player.viewModel.dispatchEvent(DataEvent(error, ErrorLevel.ERROR))
                }
            }

            is SizedJsSource -> {
                val width = event.width
                val height = event.height
                val videoView = player.videoView
                val layoutParams = videoView.layoutParams as ViewGroup.LayoutParams
                // Scales the other dimension to keep the current aspect ratio.
                if (width != null) {
                    // Scale comes from the view's current size: a 400x300 view given width 800
                    // gets scale 2.0 and params of 800x600. When both width and height are given,
                    // the height branch runs last and overwrites both values, so height wins.
                    val scale = width.toFloat() / player.videoView.width
                    layoutParams.width = width
                    layoutParams.height = (player.videoView.height * scale).toInt()
                }
                if (height != null) {
                    val scale = height.toFloat() / player.videoView.height
                    layoutParams.height = height
                    layoutParams.width = (player.videoView.width * scale).toInt()
                }
                videoView.layoutParams = layoutParams
            }

            is JsEventWithValues -> {
                val top = event.eventNumber
                val left = event.eventState
                val params = player.videoView.layoutParams as? FrameLayout.LayoutParams
                // Margins and gravity need FrameLayout params; under any other parent this event
                // changes nothing.
                if (params != null) {
                    params.gravity = Gravity.TOP or Gravity.LEFT
                    // Negative sizes (MATCH_PARENT or WRAP_CONTENT) are pinned to the view's
                    // current pixel size, so the margins move the view at its present size.
                    if (params.width < 0 || params.height < 0) {
                        params.width = player.videoView.width
                        params.height = player.videoView.height
                    }
                    if (top != null) {
                        params.topMargin = top
                    }
                    if (left != null) {
                        params.leftMargin = left
                    }
                    player.videoView.requestLayout()
                }
            }

            is JsContentSource -> {
                // The false flag marks the URL as coming from the page, which selects the JS
                // wording if opening fails.
                player.viewModel.openUrl(event.uri, false)
            }

            is CloseEvent -> {
                player.notifyVideoReady()
            }

            is AptErrorEvent -> {
                player.finishWithError(event.error)
            }

            is JsPlayerEvent -> {
                player.orientationHandled.set(true)
            }
        }
    }
}
