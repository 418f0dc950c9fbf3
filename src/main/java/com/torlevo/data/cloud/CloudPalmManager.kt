package com.torlevo.data.cloud

import timber.log.Timber
import java.util.Base64

/**
 * Registers and identifies palms on the pay server
 */
class CloudPalmManager(private val client: CloudApiClient) {

    /**
     * Sends the user and the full palm template (Base64) to the server.
     * @return Result with the palmId that the server assigns
     */
    suspend fun registerUser(
        userId: String,
        userName: String,
        phone: String,
        walletAddress: String,
        mnemonic: String,
        palmTemplate: ByteArray
    ): Result<String> {
        // Network errors and server errors both come back as Result.failure rather than being
        // thrown to the caller.
        return try {
            val response = client.register(
                RegisterRequest(
                    userId = userId,
                    name = userName,
                    phone = phone,
                    walletAddress = walletAddress,
                    mnemonic = mnemonic,
                    template = Base64.getEncoder().encodeToString(palmTemplate)
                )
            )
            val palmId = response.palmId
            // A success flag without a palmId is still treated as a failure, because the caller
            // needs the id.
            if (response.success && palmId != null) {
                Timber.d("Cloud registration successful: $userId, palmId: $palmId")
                Result.success(palmId)
            } else {
                Result.failure(Exception(response.message))
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud registration failed")
            Result.failure(e)
        }
    }

    /**
     * Sends the palm feature (Base64) to the server for identification.
     * @return Result with the palmId as token, the user and the user's mnemonic
     */
    suspend fun authenticateUser(feature: ByteArray): Result<Triple<String, UserInfo, String>> {
        return try {
            val response = client.authenticate(
                AuthenticateRequest(Base64.getEncoder().encodeToString(feature))
            )
            val palmId = response.palmId
            val user = response.user
            val mnemonic = response.mnemonic
            // All three of palmId, user and mnemonic must be present. A success answer missing any
            // of them becomes a failure with the server's message, or "Authentication failed" if
            // there is none.
            if (response.success && palmId != null && user != null && mnemonic != null) {
                Timber.d("Cloud authentication successful: ${user.userId}")
                Result.success(Triple(palmId, user, mnemonic))
            } else {
                Result.failure(Exception(response.message ?: "Authentication failed"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud authentication failed")
            Result.failure(e)
        }
    }
}
