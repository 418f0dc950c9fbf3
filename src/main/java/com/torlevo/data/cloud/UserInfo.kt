package com.torlevo.data.cloud

/**
 * User information from enrollment response
 */
data class UserInfo(
    val userId: String,
    val palmId: String,
    val name: String,
    val phone: String,
    val walletAddress: String,
    val enrolledAt: String? = null
)
