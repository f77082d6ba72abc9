// Stand-in for the Play Store's install-referrer service: made with the referrer that the store holds.
package store

import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class StoreReferrerClient(private val referrer: String?) : InstallReferrerClient() {
    private var connected = false

    override fun isReady() = connected

    /**
     * Succeeds at once, while the real client connects later and may fail.
     */
    override fun startConnection(listener: InstallReferrerStateListener) {
        connected = true
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
    }

    override fun endConnection() {
        connected = false
    }

    override fun getInstallReferrer() = ReferrerDetails(Bundle().apply { putString("install_referrer", referrer) })
}
