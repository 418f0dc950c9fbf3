package com.torlevo.data.cloud

/**
 * Request payload for registration endpoint
 */
data class RegisterRequest(
    val userId: String,
    val name: String,
    val phone: String,
    val walletAddress: String,
    val mnemonic: String,
    val template: String
)
