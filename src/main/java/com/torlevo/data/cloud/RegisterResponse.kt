package com.torlevo.data.cloud

/**
 * Response payload from registration endpoint
 */
data class RegisterResponse(
    val success: Boolean,
    val message: String,
    val palmId: String?,
    val user: UserInfo?
)
