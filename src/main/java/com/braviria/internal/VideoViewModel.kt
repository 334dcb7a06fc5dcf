/*
 * Keeps one ad's video screen state, keyed by bidId, across configuration changes. Player events
 * leave by two routes: NativeError events through eventLive, and all others through a replaying
 * shared flow. File and URL loads run in viewModelScope, publish the local file through controls
 * and turn failures into ERROR DataEvents.
 */
package com.braviria.internal

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import com.braviria.ads.AptError
import com.safedk.android.utils.Logger

import java.io.File

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class VideoViewModel(
    application: Application,
    val bidId: String,
    private val defaultAdsDir: File,
    val useCase: RepositoryHolder
) : AndroidViewModel(application) {

    val mutableMessages = MutableLiveData<Pair<String, String>?>()
    val messages: LiveData<Pair<String, String>?> = mutableMessages

    private val mutableControls = MutableLiveData<File?>()
    val controls: LiveData<File?> = mutableControls

    /**
     * replay = 1 hands a new collector the last event; with a slow collector, once 21 events are
     * buffered, tryEmit returns false and dispatchEvent drops the event.
     */
    private val mutableEventFlow = MutableSharedFlow<PlayerEvent>(
        replay = 1, extraBufferCapacity = 20
    )
    val eventFlow = mutableEventFlow.asSharedFlow()

    /**
     * Fed by postValue, so when several NativeError events are posted before the main thread runs,
     * observers see only the last.
     */
    private val mutableEventLive = MutableLiveData<PlayerEvent>()
    val eventLive: LiveData<PlayerEvent> = mutableEventLive

    /**
     * Volatile makes each write visible across threads; the fields are updated separately, with no
     * lock across them.
     */
    @Volatile
    var videoWidth: Int = 0

    @Volatile
    var videoHeight: Int = 0

    @Volatile
    var duration: Int = 0

    @Volatile
    var currentPosition: Int = 0

    @Volatile
    var volume: Int = 100

    @Volatile
    var bufferPercent: Int = 0

    @Volatile
    var retryCount: Int = 0

    @Volatile
    var backgroundColor: Int = Color.BLACK

    @Volatile
    var orientation: Orientation = Orientation.AUTO

    @Volatile
    var playbackState: DeviceRotation = DeviceRotation.UNKNOWN

    /** The display cutout insets; insetsUpdates carries each new value to the page's context. */
    var bounds: Rect
        get() = insetsUpdates.value
        set(value) {
            // Rect compares by coordinates, and a StateFlow skips values equal to the current one,
            // so an unchanged inset does not reach collectors.
            insetsUpdates.value = value
        }

    @Volatile
    var videoLeft: Int = 0

    @Volatile
    var videoTop: Int = 0

    @Volatile
    var containerWidth: Int = 0

    @Volatile
    var containerHeight: Int = 0

    // The native (VAST/VPAID) ad flow: the ad on screen and its script, their events, the page's
    // context and whether it was sent.
    val adState = MutableSharedFlow<AdUnitState>(replay = 1)
    val scriptState = MutableSharedFlow<EnumScriptType>(replay = 1)
    /**
     * Without replay, consent events emitted while nothing collects are lost; with collectors, up
     * to 20 can queue before emit suspends.
     */
    val consentEvents = MutableSharedFlow<ConsentEvent>(extraBufferCapacity = 20)
    val insetsUpdates = MutableStateFlow(Rect())
    val errorEvents = MutableSharedFlow<AptError?>(replay = 1)
    val contextSent = MutableStateFlow(false)

    val repository: AdsProvider
        get() = useCase.repository

    val adsDir: File
        get() = defaultAdsDir

    /**
     * Plays a file of the ad's folder in the native video view.
     */
    fun loadFile(filename: String) {
        // Runs in viewModelScope, so clearing the view model cancels the lookup; exceptions are
        // logged and dispatched as an ERROR DataEvent, not rethrown.
        viewModelScope.launch {
            try {
                mutableControls.postValue(LocateFileTask(repository, bidId, filename).locate())
            } catch (e: Exception) {
                // The filename is percent-encoded, so "a b.mp4" shows as "a%20b.mp4".
                val message = "Couldn't load file: ${Uri.encode(filename)}"
                val cause = AdsException(message, e.unwrapCancellation())
                LogCategory.ADS.log(cause, VideoLoadErrorMessage(message))
                dispatchEvent(DataEvent(cause, ErrorLevel.ERROR))
            }
        }
    }

    /**
     * Downloads a video into the ad's folder and plays it.
     */
    fun loadUrl(url: String) {
        viewModelScope.launch {
            try {
                // Follows the same path as loadFile with a download first; the encoded URL in any
                // error shows ":" and "/" as %3A and %2F.
                mutableControls.postValue(FileDownloadJob(url, repository, bidId).fetch())
            } catch (e: Exception) {
                val message = "Couldn't load url: ${Uri.encode(url)}"
                val cause = AdsException(message, e.unwrapCancellation())
                LogCategory.ADS.log(cause, VideoLoadErrorMessage(message))
                dispatchEvent(DataEvent(cause, ErrorLevel.ERROR))
            }
        }
    }

    /**
     * Runs on the caller's thread; if building the intent or starting the activity throws, for
     * example with no app for the intent, a WARNING DataEvent is sent rather than an error.
     */
    internal fun openUrl(uri: String, byExternal: Boolean) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Needed because the activity is started from the application context, not from an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivityLogged(getApplication<Application>(), intent)
        } catch (e: Exception) {
            val encodedUri = Uri.encode(uri)
            val message = if (byExternal) {
                "Couldn't open by external: $encodedUri"
            } else {
                "Couldn't open by JS: $encodedUri"
            }
            val exception = ApiRequestException(message, e)
            LogCategory.ADS.report(exception, OpenUrlMessage(message))
            dispatchEvent(
                DataEvent(
                    exception,
                    ErrorLevel.WARNING
                )
            )
        }
    }

    /** Starts loading the ad's page. */
    fun loadAd() {
        viewModelScope.launch { loadHtml() }
    }

    /** Sends a message to the page. */
    fun dispatchNativeJS(event: BridgeEvent) = dispatchEvent(NativeJsEvent(event))

    /**
     * tryEmit never suspends, so this can be called from plain callbacks; NativeError goes to
     * LiveData instead, which keeps only its latest value.
     */
    fun dispatchEvent(event: PlayerEvent) {
        if (event is NativeError) {
            mutableEventLive.postValue(event)
        } else {
            mutableEventFlow.tryEmit(event)
        }
    }

    companion object {
        const val NONE = 0

        // Logs the call through the SafeDK logger before starting the activity.
        @JvmStatic
        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }
}
