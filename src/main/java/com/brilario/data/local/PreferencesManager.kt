package com.brilario.data.local

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the terminal's settings and its users from SharedPreferences. A terminal is provisioned
 * by writing the preference file [PREFS_NAME] (keys below); the app itself has no setters.
 */
class PreferencesManager(context: Context) {

    companion object {
        const val PREFS_NAME = "brilario_prefs"
        const val KEY_CLOUD_MODE_ENABLED = "cloud_mode_enabled"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_RMOZ_NODE_URL = "rmoz_node_url"
        const val KEY_RMOZ_API_TOKEN = "rmoz_api_token"
        const val KEY_RMOZ_PORT = "rmoz_port"
        const val KEY_ACTIVE_MERCHANT_NAME = "active_merchant_name"
        const val KEY_ACTIVE_MERCHANT_ADDRESS = "active_merchant_address"
        /** String set of the ids of the users known to this terminal. */
        const val KEY_USERS = "users"
        const val KEY_TRANSACTIONS = "transactions"

        // The same node settings BrilaRioApplication falls back to.
        private const val DEFAULT_RMOZ_NODE_URL = "http://testnet.example"
        private const val DEFAULT_RMOZ_PORT = "8081"

        /** Key of the user id enrolled under a palm token. */
        private fun palmKey(palmToken: String) = "palm.$palmToken"

        /** Key of one field of a user: name, wallet_address, public_key_hex or mnemonic. */
        private fun userKey(userId: String, field: String) = "user.$userId.$field"
    }

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isCloudModeEnabled(): Boolean = prefs.getBoolean(KEY_CLOUD_MODE_ENABLED, false)

    fun getServerUrl(): String = prefs.getString(KEY_SERVER_URL, "") ?: ""

    fun getRmozNodeUrl(): String = prefs.getString(KEY_RMOZ_NODE_URL, DEFAULT_RMOZ_NODE_URL) ?: DEFAULT_RMOZ_NODE_URL

    fun getRmozApiToken(): String = prefs.getString(KEY_RMOZ_API_TOKEN, "") ?: ""

    fun getRmozPort(): String = prefs.getString(KEY_RMOZ_PORT, DEFAULT_RMOZ_PORT) ?: DEFAULT_RMOZ_PORT

    fun getActiveMerchantName(): String? = prefs.getString(KEY_ACTIVE_MERCHANT_NAME, null)

    fun getActiveMerchantAddress(): String? = prefs.getString(KEY_ACTIVE_MERCHANT_ADDRESS, null)

    /**
     * The id of the user enrolled under this palm token, or null when the token is unknown.
     */
    fun getUserByPalmId(palmId: String): String? = prefs.getString(palmKey(palmId), null)

    fun userExists(userId: String): Boolean =
        prefs.getStringSet(KEY_USERS, emptySet())?.contains(userId) == true

    fun getUserName(userId: String): String? = prefs.getString(userKey(userId, "name"), null)

    fun getWalletAddress(userId: String): String? = prefs.getString(userKey(userId, "wallet_address"), null)

    fun getPublicKeyHex(userId: String): String? = prefs.getString(userKey(userId, "public_key_hex"), null)

    fun getMnemonic(userId: String): String? = prefs.getString(userKey(userId, "mnemonic"), null)

    /**
     * Appends a payment to the terminal's transaction list, kept as a JSON array.
     */
    fun saveTransaction(
        txId: String,
        fromAddress: String,
        toAddress: String,
        amount: Double,
        note: String,
        userName: String
    ) {
        val transactions = JSONArray(prefs.getString(KEY_TRANSACTIONS, "[]"))
        transactions.put(
            JSONObject()
                .put("txId", txId)
                .put("fromAddress", fromAddress)
                .put("toAddress", toAddress)
                .put("amount", amount)
                .put("note", note)
                .put("userName", userName)
                .put("timestamp", System.currentTimeMillis())
        )
        prefs.edit().putString(KEY_TRANSACTIONS, transactions.toString()).apply()
    }
}
