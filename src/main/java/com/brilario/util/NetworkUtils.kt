package com.brilario.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.brilario.data.local.PreferencesManager

/**
 * Checks what cloud mode needs before a palm is sent to the server.
 */
object NetworkUtils {

    /**
     * @return null when cloud mode can run, else the reason shown to the user
     */
    fun checkCloudModeRequirements(context: Context, preferencesManager: PreferencesManager): String? {
        if (!isNetworkAvailable(context)) {
            return "No network connection. Please check the terminal's internet connection."
        }
        if (preferencesManager.getServerUrl().isEmpty()) {
            return "No server URL set. Cannot connect to the cloud server."
        }
        return null
    }

    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
