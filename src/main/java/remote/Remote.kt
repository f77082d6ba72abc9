/*
 * Pairs a binder with its interface descriptor, and defines a client that exposes that pair.
 */
package remote

import android.os.IBinder

class RemoteService(val remote: IBinder, val descriptor: String)

class RemoteClient(private val service: RemoteService) {
    fun getService(): RemoteService = service
}
