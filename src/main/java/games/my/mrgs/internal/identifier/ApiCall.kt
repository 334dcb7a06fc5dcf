package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import androidx.annotation.RestrictTo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Prepares and send request to remote platform service to get MRGS UDID.
 *
 * If operation succeeded [ApiCallback.onSuccess] is called.
 * If operation fails [ApiCallback.onFailure] is called.
 *
 * @see MRGSOpenUDIDService
 * @see ApiCallback
 * @param client The client, that started and monitors flow.
 * @param service To send to remote platform service.
 * @param message To send to remote platform service.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ApiCall internal constructor(
    private val client: MRGSOpenUdidClient,
    private val service: Intent,
    private val message: Message
) : Handler(Looper.getMainLooper()), ServiceConnection {
    private var callback: ApiCallback? = null
    /**
     * Replies from the service reach handleMessage on the main looper through this messenger.
     */
    private val sender = Messenger(this)
    /**
     * Lets disconnect be reached from several paths while unbinding at most once per established
     * connection.
     */
    private val isConnected = AtomicBoolean(false)

    fun enqueue(callback: ApiCallback) {
        this.callback = callback
        try {
            if (client.application.bindService(service, this, Context.BIND_AUTO_CREATE)) return
        } catch (e: Exception) {
            callback.onFailure(this, e)
            disconnect()
            return
        }
        callback.onFailure(this, IllegalStateException("Service cannot be bound"))
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        isConnected.set(true)
        // Must be set before sending, or the service has no address to answer to.
        message.replyTo = sender
        val messenger = Messenger(binder)
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            callback?.onFailure(this, e)
            disconnect()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        disconnect()
    }

    override fun onBindingDied(name: ComponentName?) {
        disconnect()
    }

    override fun onNullBinding(name: ComponentName?) {
        disconnect()
    }

    override fun handleMessage(response: Message) {
        // The connection is released after a reply even if the callback throws.
        try {
            callback?.onSuccess(this, response)
        } finally {
            disconnect()
        }
    }

    private fun disconnect() {
        if (isConnected.getAndSet(false)) {
            client.application.unbindService(this)
        }
    }
}
