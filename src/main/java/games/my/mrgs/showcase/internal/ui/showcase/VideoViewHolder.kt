/*
 * View holder that plays a muted video over the banner image from a local file. setVideoFile must
 * come before playVideo, which does nothing for a missing file or while already playing. stopVideo
 * sets wasStopped, so later prepare callbacks are ignored and errors go unlogged. From Android S
 * the video sits in a clipped group and the image is moved behind it once prepared. Earlier
 * versions flatten the layout into root, with the video drawn on top.
 */
package games.my.mrgs.showcase.internal.ui.showcase

import android.media.MediaPlayer
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSLog
import games.my.mrgs.showcase.R

import java.io.File

@RestrictTo
internal class VideoViewHolder(parent: ViewGroup) :
    ImageViewHolder(parent, R.layout.mrgs_showcase_banner_video) {

    private val root = itemView.findViewById<ViewGroup>(R.id.root)!!
    private val videoViewGroup = itemView.findViewById<ViewGroup>(R.id.video_view_group)!!
    private val videoView = itemView.findViewById<VideoView>(R.id.video_banner)!!

    private var videoFile: File? = null

    /**
     * Starts true, so a prepare callback before any playVideo call does nothing.
     */
    private var wasStopped = true

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            videoViewGroup.setClipToOutline(true)
        } else {
            // Below S, the video group is emptied and detached. Root ends up holding the image,
            // then the video, and setZOrderOnTop puts the video surface above the window.
            videoViewGroup.removeAllViews()
            root.removeAllViews()
            root.addView(imageView)
            root.addView(videoView)
            videoView.setZOrderOnTop(true)
        }

        videoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp: MediaPlayer ->
            if (wasStopped) {
                return@OnPreparedListener
            }

            mp.setVolume(0f, 0f)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Re-adding at index 0 makes the image root's first child, so it is drawn beneath
                // the video group.
                root.removeView(imageView);
                root.addView(imageView, 0);
            }
        })
        // Returning true marks the error as handled, so VideoView does no further error handling
        // of its own.
        videoView.setOnErrorListener { mp: MediaPlayer?, what: Int, extra: Int ->
            if (!wasStopped) {
                MRGSLog.error("MRGSShowcase playing video error: what -  $what, extra - $extra")
            }
            hideVideo()
            true
        }
    }

    fun setVideoFile(videoFile: File?) {
        this.videoFile = videoFile
    }

    fun playVideo() {
        val videoFile = this.videoFile
        if (videoFile == null || !videoFile.exists()) {
            return
        }

        if (videoView.isPlaying) {
            return
        }

        // Cleared before start so that this playback's prepared callback is acted on.
        wasStopped = false
        videoView.setVisibility(View.VISIBLE)
        videoView.setFocusable(true)
        videoView.setVideoPath(videoFile.absolutePath)
        videoView.start()
    }

    fun stopVideo() {
        wasStopped = true
        videoView.stopPlayback()
        videoView.setFocusable(false)
        hideVideo()
    }

    private fun hideVideo() {
        // Restores the children to the video group followed by the image, undoing the reorder made
        // on prepare, so the image is drawn on top again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            root.removeAllViews()
            root.addView(videoViewGroup)
            root.addView(imageView)
        } else {
            videoView.setVisibility(View.GONE)
            videoView.setVisibility(View.VISIBLE)
        }
    }
}
