package org.fenveto.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Robolectric's simulated network isn't validated, so the app would show its offline banner in
 * every test: this one (robolectric.properties) starts the simulated device online.
 */
@Implements(ConnectivityManager::class)
class ShadowOnlineConnectivity : ShadowConnectivityManager() {
    init {
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        setNetworkCapabilities(getActiveNetwork(), online)
    }
}
