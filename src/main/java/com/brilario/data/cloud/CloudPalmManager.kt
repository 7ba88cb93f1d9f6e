/*
 * Wraps the cloud palm-recognition API so that each call returns a Kotlin Result instead of
 * throwing. Each method turns byte templates or features into NO_WRAP Base64, builds a request,
 * awaits the suspend API call and maps the response into success or failure. Registration,
 * authentication and authenticate-and-sign are timed with MetricsTracker spans. Listing, fetching
 * and deleting users are not timed. The only state shared by the methods is the injected
 * apiClient.
 */
package com.brilario.data.cloud

import android.util.Base64
import com.brilario.benchmark.MetricsTracker
import timber.log.Timber

/**
 * Cloud Palm Recognition Manager
 */
class CloudPalmManager(private val apiClient: CloudApiClient) {

    /**
     * Register user to cloud
     */
    suspend fun registerUser(
        userId: String,
        name: String,
        phone: String,
        walletAddress: String,
        publicKeyHex: String,
        mnemonic: String,
        template: ByteArray
    ): Result<String> {
        // The whole body sits inside try, so network errors and the NullPointerException from any
        // !! below become Result.failure rather than escaping to the coroutine caller.
        return try {
            // The span begun here is ended exactly once on each exit path: the success branch, the
            // failure branch and the catch. Any new early return must also call
            // endSpan("cloudRegister").
            MetricsTracker.beginSpan("cloudRegister")
            Timber.d("Registering user to cloud: $userId")

            // Convert template to base64
            val templateBase64 = Base64.encodeToString(
                template,
                Base64.NO_WRAP
            )

            // The arguments are positional and all are Strings, so their order must match the
            // RegisterRequest constructor exactly; a swap would still compile.
            val request = RegisterRequest(
                userId,
                name,
                phone,
                walletAddress,
                publicKeyHex,
                mnemonic,
                templateBase64
            )

            val response = apiClient.api.registerUser(request)

            // Both conditions must hold. A 2xx response whose body has success=false, or a missing
            // body, goes to the else branch.
            if (response.isSuccessful && response.body()?.success == true) {
                // If the server reports success but palmId is null, !! throws here and the catch
                // block ends the span and returns failure.
                val palmId = response.body()!!.palmId!!
                Timber.d("Cloud registration successful: $palmId")
                MetricsTracker.endSpan("cloudRegister")
                Result.success(palmId)
            } else {
                // When the body is null or carries no message, the fixed fallback text becomes the
                // exception message.
                val error = response.body()?.message ?: "Registration failed"
                Timber.e("Cloud registration failed: $error")
                MetricsTracker.endSpan("cloudRegister")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            MetricsTracker.endSpan("cloudRegister")
            Timber.e(e, "Cloud registration error")
            Result.failure(e)
        }
    }

    /**
     * Authenticate user on cloud
     */
    suspend fun authenticateUser(feature: ByteArray, threshold: Int = 60, terminalId: String? = null): Result<Triple<String, UserInfo, String>> {
        // The threshold, 60 by default, is forwarded unchanged in the request; no comparison
        // against confidence happens on this side.
        return try {
            MetricsTracker.beginSpan("cloudAuthenticate")
            Timber.d("Authenticating user with cloud")

            // Convert feature to base64
            val featureBase64 = Base64.encodeToString(
                feature,
                Base64.NO_WRAP
            )

            val request = AuthenticateRequest(
                feature = featureBase64,
                threshold = threshold,
                terminalId = terminalId
            )

            val response = apiClient.api.authenticateUser(request)

            if (response.isSuccessful && response.body()?.success == true) {
                // Success needs palmId, user and mnemonic all present. For example, a body with
                // success=true but mnemonic=null throws at the mnemonic line, skips the endSpan
                // below and is turned into a failure by the catch.
                val result = response.body()!!
                val palmId = result.palmId!!
                val user = result.user!!

                Timber.d("Cloud authentication successful: $palmId (confidence: ${result.confidence})")
                val mnemonic = result.mnemonic ?: throw Exception("Mnemonic not found in response")
                MetricsTracker.endSpan("cloudAuthenticate")
                Result.success(Triple(palmId, user, mnemonic))
            } else {
                val error = response.body()?.message ?: "Authentication failed"
                Timber.e("Cloud authentication failed: $error")
                MetricsTracker.endSpan("cloudAuthenticate")
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            MetricsTracker.endSpan("cloudAuthenticate")
            Timber.e(e, "Cloud authentication error")
            Result.failure(e)
        }
    }

    /**
     * Authenticate palm and sign transaction in one roundtrip
     */
    suspend fun authenticateAndSign(
        feature: ByteArray,
        toAddress: String,
        amount: String,
        asset: String? = null,
        memo: String? = null,
        terminalId: String? = null,
        threshold: Int = 60
    ): Result<AuthSignResponse> {
        return try {
            MetricsTracker.beginSpan("cloudAuthSign")
            Timber.d("Authenticating and signing with cloud")

            val featureBase64 = Base64.encodeToString(
                feature,
                Base64.NO_WRAP
            )

            // The arguments are positional. The third is a fixed string literal and the last is
            // always null here; the order must match the AuthSignRequest constructor.
            val request = AuthSignRequest(
                featureBase64,
                threshold,
                "rmoz",
                terminalId,
                toAddress,
                amount,
                asset,
                memo,
                null
            )

            val response = apiClient.api.authenticateAndSign(request)

            // Unlike authenticateUser, no fields of the body are checked here; the caller gets the
            // whole response and must handle any null fields itself.
            if (response.isSuccessful && response.body()?.success == true) {
                MetricsTracker.endSpan("cloudAuthSign")
                Result.success(response.body()!!)
            } else {
                val msg = response.body()?.message ?: "Authenticate-and-sign failed"
                Timber.e("Cloud auth+sign failed: $msg")
                MetricsTracker.endSpan("cloudAuthSign")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            MetricsTracker.endSpan("cloudAuthSign")
            Timber.e(e, "Cloud auth+sign error")
            Result.failure(e)
        }
    }

    /**
     * Get all users from cloud
     */
    suspend fun getAllUsers(): Result<List<UserInfo>> {
        // This call has no metrics span, unlike the three methods above.
        return try {
            Timber.d("Fetching all users from cloud")

            val response = apiClient.api.getAllUsers()

            if (response.isSuccessful && response.body()?.success == true) {
                val users = response.body()!!.users
                Timber.d("Fetched ${users.size} users from cloud")
                Result.success(users)
            } else {
                // Any message the server sent is dropped; the caller only sees this fixed text.
                val error = "Failed to get users"
                Timber.e(error)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud get users error")
            Result.failure(e)
        }
    }

    /**
     * Get user by ID from cloud
     */
    suspend fun getUser(userId: String): Result<UserInfo> {
        return try {
            Timber.d("Fetching user from cloud: $userId")

            val response = apiClient.api.getUser(userId)

            // The check differs from the other methods: there is no success flag, and any 2xx
            // response with a non-null body counts as the user.
            if (response.isSuccessful && response.body() != null) {
                val user = response.body()!!
                Timber.d("Fetched user from cloud: ${user.name}")
                Result.success(user)
            } else {
                val error = "User not found"
                Timber.e(error)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud get user error")
            Result.failure(e)
        }
    }

    /**
     * Delete user from cloud
     */
    suspend fun deleteUser(userId: String): Result<Boolean> {
        return try {
            Timber.d("Deleting user from cloud: $userId")

            val response = apiClient.api.deleteUser(userId)

            // On success the Result always holds true; every failed deletion is reported through
            // Result.failure instead.
            if (response.isSuccessful && response.body()?.success == true) {
                Timber.d("User deleted from cloud: $userId")
                Result.success(true)
            } else {
                val error = "Failed to delete user"
                Timber.e(error)
                Result.failure(Exception(error))
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud delete user error")
            Result.failure(e)
        }
    }

    /**
     * Test cloud connection
     */
    suspend fun testConnection(): Boolean {
        // This call is delegated without a try block, so anything apiClient.testConnection throws
        // reaches the caller unchanged.
        return apiClient.testConnection()
    }
}
