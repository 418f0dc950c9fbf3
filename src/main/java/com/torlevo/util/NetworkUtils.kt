package com.torlevo.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.torlevo.data.local.PreferencesManager

/**
 * Checks that cloud mode can reach the pay server
 */
object NetworkUtils {

    /**
     * @return null when cloud mode can run, else the reason it cannot
     */
    fun checkCloudModeRequirements(context: Context, preferencesManager: PreferencesManager): String? {
        if (!isNetworkAvailable(context)) {
            return "No network connection"
        }
        if (preferencesManager.getServerUrl().isBlank()) {
            return "Server URL not configured. Please set it in Settings."
        }
        return null
    }

    /**
     * True when the active network runs over Wi-Fi, cellular or Ethernet.
     */
    private fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    }
}
