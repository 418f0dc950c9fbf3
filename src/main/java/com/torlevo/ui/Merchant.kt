package com.torlevo.ui

/**
 * A merchant that payments can go to
 */
data class Merchant(
    val name: String,
    val address: String
)
