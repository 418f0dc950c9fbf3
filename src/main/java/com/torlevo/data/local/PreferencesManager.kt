/*
 * Persists wallet users, merchants, transaction records and node settings in two SharedPreferences
 * files. The encrypted file holds only each user's private key and mnemonic, and a plain private
 * file holds everything else. Each item is stored under a fixed prefix plus its id or name. A
 * separate index key holds the joined list of ids so the items can be listed later. Every save or
 * delete writes the item keys first and then rewrites the index from a fresh read, which works
 * because apply() updates the in-memory map at once. Node settings are kept per network type, and
 * the getCurrentNetwork methods resolve them through the stored network type.
 */
package com.torlevo.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.torlevo.ui.Merchant
import com.torlevo.ui.Transaction
import timber.log.Timber

/**
 * Opens both preference files when constructed, including building the master key, so construction
 * does that work on the calling thread.
 */
class PreferencesManager(context: Context) {
    /**
     * Master key in the AES-256-GCM scheme, used only to build encryptedPrefs below.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()
    
    /**
     * Key names use the deterministic AES256_SIV scheme, so the same plain key always maps to the
     * same stored entry and lookups by name work; values use AES256_GCM.
     */
    private val encryptedPrefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "atl_pay_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )
    
    // Non-encrypted preferences for non-sensitive data
    private val regularPrefs: SharedPreferences =
        context.getSharedPreferences("atl_pay_prefs", Context.MODE_PRIVATE)
    
    companion object {
        // Prefix keys are joined to an id or name, e.g. this prefix with user id u1 gives the key
        // private_key_u1.
        private const val KEY_PRIVATE_KEY_PREFIX = "private_key_"
        private const val KEY_WALLET_ADDRESS_PREFIX = "wallet_address_"
        private const val KEY_MNEMONIC_PREFIX = "mnemonic_"
        private const val KEY_USER_NAME_PREFIX = "user_name_"
        private const val KEY_USER_PHONE_PREFIX = "user_phone_"
        private const val KEY_PALM_ID_PREFIX = "palm_id_"
        private const val KEY_NETWORK = "network"
        private const val KEY_CLOUD_MODE_ENABLED = "cloud_mode_enabled"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_MERCHANT_PREFIX = "merchant_"
        private const val KEY_ACTIVE_MERCHANT_NAME = "active_merchant_name"
        private const val KEY_ACTIVE_MERCHANT_ADDRESS = "active_merchant_address"
        private const val KEY_ALL_MERCHANTS = "all_merchants"
        private const val KEY_TRANSACTION_PREFIX = "tx_"
        private const val KEY_ALL_TRANSACTIONS = "all_transactions"
        private const val KEY_ALL_USER_IDS = "all_user_ids"
        private const val KEY_ALGORAND_NODE_URL = "algorand_node_url"
        private const val KEY_ALGORAND_API_TOKEN = "algorand_api_token"
        private const val KEY_ALGORAND_PORT = "algorand_port"
        private const val KEY_NETWORK_TYPE = "network_type"
        private const val KEY_TESTNET_NODE_URL = "testnet_node_url"
        private const val KEY_TESTNET_PORT = "testnet_port"
        private const val KEY_TESTNET_API_TOKEN = "testnet_api_token"
        private const val KEY_MAINNET_NODE_URL = "mainnet_node_url"
        private const val KEY_MAINNET_PORT = "mainnet_port"
        private const val KEY_MAINNET_API_TOKEN = "mainnet_api_token"
        private const val KEY_PRIVATENET_NODE_URL = "privatenet_node_url"
        private const val KEY_PRIVATENET_PORT = "privatenet_port"
        private const val KEY_PRIVATENET_API_TOKEN = "privatenet_api_token"
        private const val KEY_PRIVATENET_EXPLORER_URL = "privatenet_explorer_url"

        // Joins the user id and merchant name lists. Both come from single-line fields, so a name
        // or id may hold a comma but never a line break.
        private const val LIST_SEPARATOR = "\n"

        // Network types
        const val NETWORK_PRIVATENET = "privatenet"
        const val NETWORK_TESTNET = "testnet"
        const val NETWORK_MAINNET = "mainnet"

        // Default values
        const val DEFAULT_TESTNET_URL = "https://testnet-api.algonode.cloud"
        const val DEFAULT_MAINNET_URL = "https://mainnet-api.algonode.cloud"
        const val DEFAULT_PRIVATENET_URL = "http://localhost"
        const val DEFAULT_PORT = "443"
        const val DEFAULT_PRIVATENET_PORT = "4001"

        // Explorer URLs
        const val TESTNET_EXPLORER_URL = "https://testnet.explorer.perawallet.app/tx/"
        const val MAINNET_EXPLORER_URL = "https://explorer.perawallet.app/tx/"
    }
    
    fun saveUser(
        userId: String,
        walletAddress: String,
        privateKey: String,
        mnemonic: String,
        fullName: String,
        phone: String,
        palmId: String
    ) {
        // Only the private key and mnemonic go to the encrypted file; the other four fields go to
        // the plain file.
        encryptedPrefs.edit().apply {
            putString(KEY_PRIVATE_KEY_PREFIX + userId, privateKey)
            putString(KEY_MNEMONIC_PREFIX + userId, mnemonic)
            apply()
        }
        regularPrefs.edit().apply {
            putString(KEY_WALLET_ADDRESS_PREFIX + userId, walletAddress)
            putString(KEY_USER_NAME_PREFIX + userId, fullName)
            putString(KEY_USER_PHONE_PREFIX + userId, phone)
            putString(KEY_PALM_ID_PREFIX + userId, palmId)
            apply()
        }
        // The id is appended only once. Saving an existing id overwrites its fields and leaves the
        // index unchanged, so ids stay unique and in first-saved order.
        val allUserIds = getAllUserIds().toMutableList()
        if (!allUserIds.contains(userId)) {
            allUserIds.add(userId)
            regularPrefs.edit().putString(KEY_ALL_USER_IDS, allUserIds.joinToString(LIST_SEPARATOR)).apply()
        }
        Timber.d("User saved: $userId")
    }
    
    fun getWalletAddress(userId: String): String? {
        return regularPrefs.getString(KEY_WALLET_ADDRESS_PREFIX + userId, null)
    }

    fun getPrivateKey(userId: String): String? {
        return encryptedPrefs.getString(KEY_PRIVATE_KEY_PREFIX + userId, null)
    }

    fun getMnemonic(userId: String): String? {
        return encryptedPrefs.getString(KEY_MNEMONIC_PREFIX + userId, null)
    }

    fun getUserName(userId: String): String? {
        return regularPrefs.getString(KEY_USER_NAME_PREFIX + userId, null)
    }

    fun getUserPhone(userId: String): String? {
        return regularPrefs.getString(KEY_USER_PHONE_PREFIX + userId, null)
    }

    fun getPalmId(userId: String): String? {
        return regularPrefs.getString(KEY_PALM_ID_PREFIX + userId, null)
    }

    /**
     * Scans users in index order and returns the first id whose stored palm id equals the
     * argument, or null if none matches. Each check is a separate preference read.
     */
    fun getUserByPalmId(palmId: String): String? {
        return getAllUserIds().firstOrNull { userId ->
            getPalmId(userId) == palmId
        }
    }

    /**
     * A user counts as present only when a wallet address is stored, whatever the encrypted file
     * holds.
     */
    fun userExists(userId: String): Boolean {
        return getWalletAddress(userId) != null
    }

    fun getAllUserIds(): List<String> {
        val ids = regularPrefs.getString(KEY_ALL_USER_IDS, "") ?: ""
        // The id list is one string joined by line breaks. An empty stored string maps to an empty
        // list, never to a list holding one blank id.
        return if (ids.isEmpty()) emptyList() else ids.split(LIST_SEPARATOR)
    }

    /**
     * Removing keys that are not present changes nothing, so an unknown id only leads to the index
     * being rewritten as it was. When the last id is removed the index becomes an empty string,
     * which getAllUserIds reads as an empty list.
     */
    fun deleteUser(userId: String) {
        encryptedPrefs.edit().apply {
            remove(KEY_PRIVATE_KEY_PREFIX + userId)
            remove(KEY_MNEMONIC_PREFIX + userId)
            apply()
        }
        regularPrefs.edit().apply {
            remove(KEY_WALLET_ADDRESS_PREFIX + userId)
            remove(KEY_USER_NAME_PREFIX + userId)
            remove(KEY_USER_PHONE_PREFIX + userId)
            remove(KEY_PALM_ID_PREFIX + userId)
            apply()
        }
        val allUserIds = getAllUserIds().toMutableList()
        allUserIds.remove(userId)
        regularPrefs.edit().putString(KEY_ALL_USER_IDS, allUserIds.joinToString(LIST_SEPARATOR)).apply()
        Timber.d("User deleted: $userId")
    }
    
    fun setNetwork(network: String) {
        regularPrefs.edit().putString(KEY_NETWORK, network).apply()
    }
    
    /**
     * Kept under its own key, separate from the value read by getNetworkType; returns testnet when
     * unset.
     */
    fun getNetwork(): String {
        return regularPrefs.getString(KEY_NETWORK, "testnet") ?: "testnet"
    }

    fun isCloudModeEnabled(): Boolean {
        return regularPrefs.getBoolean(KEY_CLOUD_MODE_ENABLED, false)
    }

    fun setCloudModeEnabled(enabled: Boolean) {
        // commit() writes to disk before returning, unlike the apply() used by most other setters,
        // so this call blocks the caller until the write finishes.
        regularPrefs.edit().putBoolean(KEY_CLOUD_MODE_ENABLED, enabled).commit()
        Timber.d("Cloud mode set to: $enabled")
    }

    fun setServerUrl(url: String) {
        regularPrefs.edit().putString(KEY_SERVER_URL, url).commit()
        Timber.d("Server URL set to: $url")
    }

    fun getServerUrl(): String {
        return regularPrefs.getString(KEY_SERVER_URL, "https://pay-server.example") ?: "https://pay-server.example"
    }

    fun setLastSync(timestamp: Long) {
        regularPrefs.edit().putLong(KEY_LAST_SYNC, timestamp).apply()
    }

    fun getLastSync(): Long {
        // Returns 0 when no sync time has ever been stored.
        return regularPrefs.getLong(KEY_LAST_SYNC, 0)
    }

    // Merchant management
    fun saveMerchant(name: String, address: String) {
        // Saving an existing name overwrites its address but does not change a stored active
        // merchant address.
        regularPrefs.edit().putString(KEY_MERCHANT_PREFIX + name, address).apply()

        // Update all merchants list
        val allMerchants = getAllMerchantNames().toMutableList()
        if (!allMerchants.contains(name)) {
            allMerchants.add(name)
            regularPrefs.edit().putString(KEY_ALL_MERCHANTS, allMerchants.joinToString(LIST_SEPARATOR)).apply()
        }
        Timber.d("Merchant saved: $name")
    }

    fun getMerchantAddress(name: String): String? {
        return regularPrefs.getString(KEY_MERCHANT_PREFIX + name, null)
    }

    fun getAllMerchantNames(): List<String> {
        val names = regularPrefs.getString(KEY_ALL_MERCHANTS, "") ?: ""
        return if (names.isEmpty()) emptyList() else names.split(LIST_SEPARATOR)
    }

    /**
     * Names whose address key is missing are dropped rather than producing a Merchant without an
     * address.
     */
    fun getAllMerchants(): List<Merchant> {
        return getAllMerchantNames().mapNotNull { name ->
            getMerchantAddress(name)?.let { address ->
                Merchant(name, address)
            }
        }
    }

    /**
     * Counts index entries, so it can exceed getAllMerchants().size when an address key is
     * missing.
     */
    fun getMerchantCount(): Int {
        return getAllMerchantNames().size
    }

    fun deleteMerchant(name: String) {
        regularPrefs.edit().remove(KEY_MERCHANT_PREFIX + name).apply()

        // The address key is removed before the index is rewritten; an unknown name leaves the
        // index contents as they were.
        val allMerchants = getAllMerchantNames().toMutableList()
        allMerchants.remove(name)
        regularPrefs.edit().putString(KEY_ALL_MERCHANTS, allMerchants.joinToString(LIST_SEPARATOR)).apply()

        // If this was the active merchant, clear it
        if (getActiveMerchantName() == name) {
            clearActiveMerchant()
        }
        Timber.d("Merchant deleted: $name")
    }

    /**
     * Stores its own copy of name and address without checking the saved merchant list. Only
     * deleteMerchant's name check clears it later.
     */
    fun setActiveMerchant(name: String, address: String) {
        regularPrefs.edit().apply {
            putString(KEY_ACTIVE_MERCHANT_NAME, name)
            putString(KEY_ACTIVE_MERCHANT_ADDRESS, address)
            apply()
        }
        Timber.d("Active merchant set: $name")
    }

    fun getActiveMerchantName(): String? {
        return regularPrefs.getString(KEY_ACTIVE_MERCHANT_NAME, null)
    }

    fun getActiveMerchantAddress(): String? {
        return regularPrefs.getString(KEY_ACTIVE_MERCHANT_ADDRESS, null)
    }

    fun clearActiveMerchant() {
        regularPrefs.edit().apply {
            remove(KEY_ACTIVE_MERCHANT_NAME)
            remove(KEY_ACTIVE_MERCHANT_ADDRESS)
            apply()
        }
        Timber.d("Active merchant cleared")
    }

    // Transaction management
    fun saveTransaction(txId: String, fromAddress: String, toAddress: String, amount: Double, note: String, userName: String) {
        // Packs the fields into one pipe-separated string with the save time as the fifth field.
        // For example, amount 1.5 saved at time 1000 gives A|B|1.5|lunch|1000|Bob. userName goes
        // in the last field, which getAllTransactions reads back as merchantName.
        val txData = "$fromAddress|$toAddress|$amount|$note|${System.currentTimeMillis()}|$userName"
        regularPrefs.edit().putString(KEY_TRANSACTION_PREFIX + txId, txData).apply()

        // Update all transactions list
        val allTxIds = getAllTransactionIds().toMutableList()
        // Transaction ids are joined with commas, unlike the user and merchant lists. Re-saving an
        // id overwrites its data and timestamp without adding a second index entry.
        if (!allTxIds.contains(txId)) {
            allTxIds.add(txId)
            regularPrefs.edit().putString(KEY_ALL_TRANSACTIONS, allTxIds.joinToString(",")).apply()
        }
        Timber.d("Transaction saved: $txId")
    }

    fun getAllTransactionIds(): List<String> {
        val ids = regularPrefs.getString(KEY_ALL_TRANSACTIONS, "") ?: ""
        return if (ids.isEmpty()) emptyList() else ids.split(",")
    }

    fun getAllTransactions(): List<Transaction> {
        // Results follow index order, which is first-save order; ids whose data key is missing are
        // dropped.
        return getAllTransactionIds().mapNotNull { txId ->
            val txData = regularPrefs.getString(KEY_TRANSACTION_PREFIX + txId, null)
            txData?.let {
                val parts = it.split("|")
                // Records that do not split into exactly six parts, such as one whose note
                // contains a pipe, are skipped. An amount or timestamp that does not parse becomes
                // 0.0 or 0L.
                if (parts.size == 6) {
                    Transaction(
                        txId = txId,
                        fromAddress = parts[0],
                        toAddress = parts[1],
                        amount = parts[2].toDoubleOrNull() ?: 0.0,
                        note = parts[3],
                        timestamp = parts[4].toLongOrNull() ?: 0L,
                        merchantName = parts[5]
                    )
                } else null
            }
        }
    }

    fun clearTransactionHistory() {
        val allTxIds = getAllTransactionIds()
        // One editor queues removal of every record and the index, and a single apply() publishes
        // them together.
        val editor = regularPrefs.edit()
        allTxIds.forEach { txId ->
            editor.remove(KEY_TRANSACTION_PREFIX + txId)
        }
        editor.remove(KEY_ALL_TRANSACTIONS)
        editor.apply()
        Timber.d("Transaction history cleared")
    }

    // Algorand node configuration
    fun setAlgorandNodeUrl(url: String) {
        // These single-value node settings use keys separate from the per-network ones written by
        // setNetworkNodeConfig; the getCurrentNetwork methods do not read them.
        regularPrefs.edit().putString(KEY_ALGORAND_NODE_URL, url).commit()
        Timber.d("Algorand node URL set to: $url")
    }

    fun getAlgorandNodeUrl(): String {
        return regularPrefs.getString(KEY_ALGORAND_NODE_URL, DEFAULT_TESTNET_URL) ?: DEFAULT_TESTNET_URL
    }

    fun setAlgorandApiToken(token: String) {
        regularPrefs.edit().putString(KEY_ALGORAND_API_TOKEN, token).commit()
        Timber.d("Algorand API token updated")
    }

    fun getAlgorandApiToken(): String {
        // Returns an empty string when no token has been stored.
        return regularPrefs.getString(KEY_ALGORAND_API_TOKEN, "") ?: ""
    }

    fun setAlgorandPort(port: String) {
        regularPrefs.edit().putString(KEY_ALGORAND_PORT, port).commit()
        Timber.d("Algorand port set to: $port")
    }

    fun getAlgorandPort(): String {
        return regularPrefs.getString(KEY_ALGORAND_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
    }

    // Network type (testnet/mainnet/privatenet)
    fun setNetworkType(networkType: String) {
        regularPrefs.edit().putString(KEY_NETWORK_TYPE, networkType).commit()
        Timber.d("Network type set to: $networkType")
    }

    /**
     * Defaults to testnet. The getCurrentNetwork methods and getExplorerUrl all branch on this
     * value.
     */
    fun getNetworkType(): String {
        return regularPrefs.getString(KEY_NETWORK_TYPE, NETWORK_TESTNET) ?: NETWORK_TESTNET
    }

    // Network-specific configuration
    fun setNetworkNodeConfig(networkType: String, url: String, port: String, token: String) {
        val editor = regularPrefs.edit()
        // Only the three known network types write anything. Any other value leaves the editor
        // empty, but commit() and the log line still run.
        when (networkType) {
            NETWORK_TESTNET -> {
                editor.putString(KEY_TESTNET_NODE_URL, url)
                editor.putString(KEY_TESTNET_PORT, port)
                editor.putString(KEY_TESTNET_API_TOKEN, token)
            }
            NETWORK_MAINNET -> {
                editor.putString(KEY_MAINNET_NODE_URL, url)
                editor.putString(KEY_MAINNET_PORT, port)
                editor.putString(KEY_MAINNET_API_TOKEN, token)
            }
            NETWORK_PRIVATENET -> {
                editor.putString(KEY_PRIVATENET_NODE_URL, url)
                editor.putString(KEY_PRIVATENET_PORT, port)
                editor.putString(KEY_PRIVATENET_API_TOKEN, token)
            }
        }
        editor.commit()
        Timber.d("Network config saved for $networkType: $url:$port")
    }

    fun getNetworkNodeUrl(networkType: String): String {
        // An unknown type returns the built-in testnet default, not a stored testnet URL.
        return when (networkType) {
            NETWORK_TESTNET -> regularPrefs.getString(KEY_TESTNET_NODE_URL, DEFAULT_TESTNET_URL) ?: DEFAULT_TESTNET_URL
            NETWORK_MAINNET -> regularPrefs.getString(KEY_MAINNET_NODE_URL, DEFAULT_MAINNET_URL) ?: DEFAULT_MAINNET_URL
            NETWORK_PRIVATENET -> regularPrefs.getString(KEY_PRIVATENET_NODE_URL, DEFAULT_PRIVATENET_URL) ?: DEFAULT_PRIVATENET_URL
            else -> DEFAULT_TESTNET_URL
        }
    }

    fun getNetworkNodePort(networkType: String): String {
        return when (networkType) {
            NETWORK_TESTNET -> regularPrefs.getString(KEY_TESTNET_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
            NETWORK_MAINNET -> regularPrefs.getString(KEY_MAINNET_PORT, DEFAULT_PORT) ?: DEFAULT_PORT
            // With nothing stored, privatenet falls back to DEFAULT_PRIVATENET_PORT, while testnet
            // and mainnet use DEFAULT_PORT.
            NETWORK_PRIVATENET -> regularPrefs.getString(KEY_PRIVATENET_PORT, DEFAULT_PRIVATENET_PORT) ?: DEFAULT_PRIVATENET_PORT
            else -> DEFAULT_PORT
        }
    }

    fun getNetworkApiToken(networkType: String): String {
        // Returns an empty string both when no token is stored and when the type is unknown.
        return when (networkType) {
            NETWORK_TESTNET -> regularPrefs.getString(KEY_TESTNET_API_TOKEN, "") ?: ""
            NETWORK_MAINNET -> regularPrefs.getString(KEY_MAINNET_API_TOKEN, "") ?: ""
            NETWORK_PRIVATENET -> regularPrefs.getString(KEY_PRIVATENET_API_TOKEN, "") ?: ""
            else -> ""
        }
    }

    // Get current network's node URL
    fun getCurrentNetworkNodeUrl(): String {
        // Reads the network type on every call, so a change made by setNetworkType takes effect on
        // the next call.
        return getNetworkNodeUrl(getNetworkType())
    }

    fun getCurrentNetworkNodePort(): String {
        return getNetworkNodePort(getNetworkType())
    }

    fun getCurrentNetworkApiToken(): String {
        return getNetworkApiToken(getNetworkType())
    }

    // Private network specific: Explorer URL
    fun setPrivateNetExplorerUrl(url: String) {
        regularPrefs.edit().putString(KEY_PRIVATENET_EXPLORER_URL, url).commit()
        Timber.d("PrivateNet explorer URL set to: $url")
    }

    fun getPrivateNetExplorerUrl(): String {
        return regularPrefs.getString(KEY_PRIVATENET_EXPLORER_URL, "") ?: ""
    }

    // Get explorer URL based on current network
    fun getExplorerUrl(txId: String): String {
        // Testnet, mainnet and unknown types append the id to a fixed explorer base; unknown types
        // use the testnet base.
        val networkType = getNetworkType()
        return when (networkType) {
            NETWORK_TESTNET -> "$TESTNET_EXPLORER_URL$txId"
            NETWORK_MAINNET -> "$MAINNET_EXPLORER_URL$txId"
            NETWORK_PRIVATENET -> {
                val privateExplorer = getPrivateNetExplorerUrl()
                // On the private network this returns an empty string, not a bare id, when no
                // explorer base is set, so callers can check isEmpty. The stored base is prepended
                // as is, so it must already end with whatever separator comes before the id.
                if (privateExplorer.isNotEmpty()) "$privateExplorer$txId" else ""
            }
            else -> "$TESTNET_EXPLORER_URL$txId"
        }
    }

    fun clearAll() {
        // Wipes both files entirely, including the user index, merchants, active merchant,
        // transactions and every network setting, so all getters return their defaults afterwards.
        encryptedPrefs.edit().clear().apply()
        regularPrefs.edit().clear().apply()
        Timber.d("All preferences cleared")
    }
}
