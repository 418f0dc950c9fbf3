package com.torlevo.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Authentication result
 */
@Parcelize
data class AuthResult(
    val userId: String,
    val userName: String,
    val walletAddress: String,
    val mnemonic: String,
    val palmId: String? = null
) : Parcelable
