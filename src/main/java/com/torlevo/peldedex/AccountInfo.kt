package com.torlevo.peldedex

/**
 * Account information container
 */
data class AccountInfo(
    val address: String,
    val privateKey: String,
    val mnemonic: String
)
