/*
 * Bound service that answers Messenger requests on the main thread. A request with what equal to 1
 * gets a reply carrying the OpenUDIDStorage value under "udid"; any other request gets an empty
 * reply. Each reply goes to the request's replyTo, and a RemoteException while sending is
 * swallowed, so the requester then receives nothing.
 */
package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

/**
 * Accepts requests to get remote platform [OpenUDIDStorage.openUDID].
 * Gets, prepares and sends [OpenUDIDStorage.openUDID] as response message.
 * If it fails, it does not inform an issuer.
 */
class MRGSOpenUDIDService : Service() {
    class IncomingHandler(private val service: MRGSOpenUDIDService) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 1) {
                service.handleOpenUdidRequest(msg)
            } else {
                service.handleUnknownRequest(msg)
            }
        }
    }

    private val messenger = Messenger(IncomingHandler(this))

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    private fun handleOpenUdidRequest(message: Message) {
        try {
            val id = OpenUDIDStorage().openUDID
            // The reply reuses the request's what, so the caller can tell which request kind it
            // answers.
            val response = Message.obtain(null, message.what)
            val data = Bundle()
            data.putString("udid", id)
            response.data = data
            // With no replyTo set, no reply is sent and nothing is reported.
            message.replyTo?.send(response)
        } catch (ignore: RemoteException) {
        }
    }

    private fun handleUnknownRequest(message: Message) {
        try {
            val response = Message.obtain(null, message.what)
            // Answers unknown requests with an empty message so the caller still gets a reply.
            message.replyTo?.send(response)
        } catch (ignore: RemoteException) {
        }
    }
}
