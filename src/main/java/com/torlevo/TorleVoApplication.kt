/*
 * Sets up process-wide services when the app starts, in this order: the crypto provider, the palm
 * USB permission listener, preferences, the palm vein manager, the Algorand manager and the cloud
 * client. The Algorand and cloud setup steps read preferencesManager, so they must run after it is
 * assigned. The public properties can only be set from inside this class. The cloud properties
 * stay null unless cloud mode is on and a server URL is saved.
 */
package com.torlevo

import android.app.Application
import com.torlevo.algorand.AlgorandManager
import com.torlevo.data.cloud.CloudApiClient
import com.torlevo.data.cloud.CloudPalmManager
import com.torlevo.data.local.PreferencesManager
import com.torlevo.palm.PalmVeinManager
import com.solderex.palmvein.usb.utils.PalmUSBManager
import com.solderex.palmvein.usb.utils.PalmUSBManagerListener
import java.security.Security
import org.spongycastle.jce.provider.BouncyCastleProvider
import timber.log.Timber

/**
 * Main Application class for TorleVo
 */
class TorleVoApplication : Application() {
    
    lateinit var preferencesManager: PreferencesManager
        private set
    
    lateinit var palmVeinManager: PalmVeinManager
        private set
    
    lateinit var algorandManager: AlgorandManager
        private set
    
    /**
     * Stays null unless cloud mode is enabled, a non-empty server URL is saved and the constructor
     * succeeds, so readers must null-check it.
     */
    var cloudApiClient: CloudApiClient? = null
        private set
    
    var cloudPalmManager: CloudPalmManager? = null
        private set
    
    private var palmUSBManager: PalmUSBManager? = null
    /**
     * Written only by the onCheckPermission callback, and stays false until that callback reports
     * 0.
     */
    private var hasUSBPermission = false
    
    override fun onCreate() {
        super.onCreate()
        
        Timber.d("TorleVo Application started")
        
        // Initialize Spongy Castle as security provider
        try {
            // Removes any provider registered as "BC", then inserts this one at position 1 so it
            // is consulted first for algorithm lookups.
            Security.removeProvider("BC")
            Security.insertProviderAt(BouncyCastleProvider(), 1)
            Timber.d("Spongy Castle security provider initialized")
        } catch (e: Exception) {
            // A failure here is only logged, and startup carries on with the existing providers.
            Timber.e(e, "Failed to initialize Spongy Castle provider")
        }
        
        // Initialize USB permissions first
        initializeUSBPermissions()
        
        // Initialize preferences
        preferencesManager = PreferencesManager(this)
        
        // Initialize palm vein manager
        palmVeinManager = PalmVeinManager(this)
        
        // Initialize Algorand manager
        initializeAlgorandManager()
        
        // Initialize cloud client if enabled
        initializeCloudClient()
        
        Timber.d("Application initialized successfully")
    }
    
    private fun initializeUSBPermissions() {
        palmUSBManager = PalmUSBManager(this, object : PalmUSBManagerListener {
            override fun onCheckPermission(result: Int) {
                // PalmUSBManager reports 0 for granted (-1 not found, -2 refused); any other value
                // leaves hasUSBPermission false.
                hasUSBPermission = (result == 0)
                if (hasUSBPermission) {
                    Timber.d("USB permission granted (status: $result)")
                } else {
                    Timber.w("USB permission denied (status: $result)")
                }
            }
            
            override fun onUSBArrived() {
                Timber.d("USB device arrived/attached")
            }
            
            override fun onUSBRemoved() {
                Timber.d("USB device removed/detached")
            }
        })
    }
    
    fun requestUSBPermission() {
        // Does nothing if palmUSBManager was never created; the outcome is recorded through the
        // listener's onCheckPermission.
        palmUSBManager?.initUSBPermission()
    }
    
    /**
     * Can be called again after settings change. If cloud mode is off, the URL is empty or
     * construction throws, the existing client fields are left unchanged rather than cleared.
     */
    fun initializeCloudClient() {
        if (preferencesManager.isCloudModeEnabled()) {
            val url = preferencesManager.getServerUrl()
            if (url.isNotEmpty()) {
                try {
                    cloudApiClient = CloudApiClient(url)
                    cloudPalmManager = CloudPalmManager(cloudApiClient!!)
                    Timber.d("Cloud client initialized: $url")
                } catch (e: Exception) {
                    Timber.e(e, "Failed to initialize cloud client")
                }
            }
        }
    }
    
    /**
     * Reads node URL, token and port from preferences. If reading or construction throws, it
     * builds the manager again from the BuildConfig defaults.
     */
    fun initializeAlgorandManager() {
        try {
            // Initialize with saved configuration or default to TestNet
            val nodeUrl = preferencesManager.getAlgorandNodeUrl()
            val apiToken = preferencesManager.getAlgorandApiToken()
            val port = preferencesManager.getAlgorandPort()
            
            algorandManager = AlgorandManager(
                nodeUrl,
                apiToken,
                port
            )
            Timber.d("Algorand manager initialized: $nodeUrl:$port")
        } catch (e: Exception) {
            Timber.e(e, "Failed to initialize Algorand manager, using default configuration")
            // Fallback to default configuration
            algorandManager = AlgorandManager(
                BuildConfig.ALGORAND_SERVER_URL,
                BuildConfig.ALGORAND_API_TOKEN,
                BuildConfig.ALGORAND_PORT
            )
        }
    }
    
    override fun onTerminate() {
        super.onTerminate()
        // Releases the palm vein device when the process terminates.
        palmVeinManager.terminateDevice()
        Timber.d("Application terminated")
    }
}
