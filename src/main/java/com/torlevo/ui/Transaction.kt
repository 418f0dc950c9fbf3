package com.torlevo.ui

/**
 * A payment kept in the local transaction history
 */
data class Transaction(
    val txId: String,
    val fromAddress: String,
    val toAddress: String,
    val amount: Double,
    val note: String,
    val timestamp: Long,
    val merchantName: String
)
