package com.torlevo.data.cloud

/**
 * Request payload for authentication endpoint
 */
data class AuthenticateRequest(
    val feature: String
)
