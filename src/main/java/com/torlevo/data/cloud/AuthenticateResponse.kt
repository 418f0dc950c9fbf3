package com.torlevo.data.cloud

/**
 * Response payload from authentication endpoint
 */
data class AuthenticateResponse(
    val success: Boolean,
    val message: String?,
    val palmId: String?,
    val user: UserInfo?,
    val mnemonic: String?
)
