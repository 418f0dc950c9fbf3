package com.torlevo.algorand

/**
 * Account information container
 */
data class AccountInfo(
    val address: String,
    val privateKey: String,
    val mnemonic: String
)
