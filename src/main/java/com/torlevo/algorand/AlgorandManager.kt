package com.torlevo.algorand

import com.algorand.algosdk.account.Account
import com.algorand.algosdk.crypto.Address
import com.algorand.algosdk.transaction.Transaction
import com.algorand.algosdk.util.Encoder
import com.algorand.algosdk.v2.client.common.AlgodClient
import com.algorand.algosdk.v2.client.model.PendingTransactionResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber
import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException

/**
 * Algorand Manager for handling wallet operations and blockchain interactions
 * Wraps the Algorand SDK Java client
 */
class AlgorandManager(
    private val serverUrl: String,
    private val token: String,
    private val port: String
) {

    // Lazy initialization of Algod client
    private val client: AlgodClient by lazy {
        // Built on first use, so a port that is not a number fails only at the first call, inside
        // that call's try. An empty port means 443.
        AlgodClient(
            serverUrl,
            if (port.isEmpty()) 443 else port.toInt(),
            token
        )
    }

    companion object {
        // Conversion rate: 1 Algo = 1,000,000 microAlgos
        private const val MICRO_ALGOS_PER_ALGO = 1_000_000L

        // Minimum account balance in microAlgos (0.1 Algos)
        private const val MIN_BALANCE = 100_000L
    }

    /**
     * Create a new account
     * @return AccountInfo containing the address and the mnemonic (also passed as private key)
     */
    @Throws(NoSuchAlgorithmException::class)
    fun createAccount(): AccountInfo {
        // Generates a new random key pair on every call; this manager keeps nothing of it.
        val account = Account()

        // The mnemonic is stored in both fields, so privateKey holds the 25-word phrase rather
        // than raw key bytes.
        return AccountInfo(
            address = account.address.toString(),
            mnemonic = account.toMnemonic(),
            privateKey = account.toMnemonic()
        )
    }

    /**
     * Recover account from mnemonic
     * @param mnemonic The 25-word mnemonic phrase
     * @return Recovered Account object
     */
    @Throws(GeneralSecurityException::class)
    fun getAccountFromMnemonic(mnemonic: String): Account {
        // Throws GeneralSecurityException for a phrase that does not decode to a key.
        return Account(mnemonic)
    }

    /**
     * Get account balance
     * @param address The Algorand address to check balance for
     * @return Result wrapper with balance in microAlgos
     */
    suspend fun getBalance(address: String): Result<Long> = withContext(Dispatchers.IO) {
        try {
            // Address parsing happens inside the try, so a malformed address becomes a failed
            // Result instead of an exception.
            val response = client.AccountInformation(Address(address)).execute()

            // A reply that is not a success becomes a failed Result that carries the node's
            // message.
            if (response.isSuccessful) {
                val accountInfo = response.body()
                // The amount is in microAlgos and includes the minimum balance that cannot be
                // spent.
                val balance = accountInfo.amount

                Timber.d("Balance for $address: $balance microAlgos")
                Result.success(balance)
            } else {
                Timber.e("Failed to get balance: ${response.message()}")
                Result.failure(Exception("Failed to get balance: ${response.message()}"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception getting balance")
            Result.failure(e)
        }
    }

    /**
     * Send payment transaction
     * @param fromMnemonic Sender's mnemonic phrase
     * @param toAddress Recipient's address
     * @param amountAlgos Amount to send in Algos
     * @param note Optional transaction note
     * @return Result wrapper with transaction ID
     */
    suspend fun sendPayment(
        fromMnemonic: String,
        toAddress: String,
        amountAlgos: Double,
        note: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        try {
            // An invalid mnemonic throws here and ends as a failed Result before any network call
            // is made.
            val fromAccount = getAccountFromMnemonic(fromMnemonic)
            // Rounds to the nearest microAlgo instead of truncating, so 1.2345675 Algos becomes
            // 1,234,568 microAlgos; a Double input can land a unit either way.
            val amountMicroAlgos =
                Math.round(amountAlgos * MICRO_ALGOS_PER_ALGO)

            // Get suggested transaction parameters
            val paramsResponse = client.TransactionParams().execute()
            // Without suggested parameters there is no fee or valid round range, so the
            // transaction cannot be built and nothing is signed or sent.
            if (!paramsResponse.isSuccessful) {
                return@withContext Result.failure(
                    Exception("Failed to get transaction parameters: ${paramsResponse.message()}")
                )
            }

            val suggestedParams = paramsResponse.body()

            // Create payment transaction
            val txBuilder = Transaction.PaymentTransactionBuilder()
                .sender(fromAccount.address)
                .receiver(Address(toAddress))
                .amount(amountMicroAlgos)
                .suggestedParams(suggestedParams)

            // Add note if provided
            if (!note.isNullOrEmpty()) {
                // The note is encoded with the platform default charset, which is UTF-8 on
                // Android.
                txBuilder.note(note.toByteArray())
            }

            val tx = txBuilder.build()

            // Sign transaction
            val signedTx = fromAccount.signTransaction(tx)

            // Submit transaction
            val sendResponse = client.RawTransaction()
                .rawtxn(Encoder.encodeToMsgPack(signedTx))
                .execute()

            // Only a transaction the node accepted is waited on. A rejected submission returns at
            // once, without polling.
            if (sendResponse.isSuccessful) {
                val txId = sendResponse.body().txId
                Timber.d("Transaction submitted: $txId")

                // Wait for confirmation
                val confirmed = waitForConfirmation(txId)

                // A false result here does not mean the payment was rejected; the transaction ID
                // is dropped, so the caller cannot track it further.
                if (confirmed) {
                    Timber.d("Transaction confirmed: $txId")
                    Result.success(txId)
                } else {
                    Result.failure(Exception("Transaction not confirmed"))
                }
            } else {
                Result.failure(Exception("Failed to submit transaction: ${sendResponse.message()}"))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception sending payment")
            Result.failure(e)
        }
    }

    /**
     * Send payment and wrap the outcome as an atomic transaction result
     * @param fromMnemonic Sender's mnemonic
     * @param toAddress Recipient address
     * @param amountAlgos Amount to send
     * @param note Transaction note
     * @return Result with atomic transaction details
     */
    suspend fun sendAtomicPayment(
        fromMnemonic: String,
        toAddress: String,
        amountAlgos: Double,
        note: String? = null
    ): Result<AtomicTransactionResult> = withContext(Dispatchers.IO) {
        // Runs the whole send-and-wait flow, so this returns only after confirmation or after the
        // wait in waitForConfirmation has run out.
        try {
            // Sent as a single payment transaction, not as a transaction group
            val result = sendPayment(fromMnemonic, toAddress, amountAlgos, note)

            if (result.isSuccess) {
                // getOrThrow cannot throw here, because isSuccess was checked on the line above.
                val txId = result.getOrThrow()
                // timestamp holds the wall-clock time in milliseconds, not a ledger round, so do
                // not compare it with the node's round numbers.
                Result.success(
                    AtomicTransactionResult(
                        txId = txId,
                        confirmed = true,
                        timestamp = System.currentTimeMillis()
                    )
                )
            } else {
                // Both branches of the isSuccess check above come from sendPayment's Result, so
                // the exception here is never null; failures pass through unchanged.
                Result.failure(result.exceptionOrNull()!!)
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception in atomic payment")
            Result.failure(e)
        }
    }

    /**
     * Wait for transaction confirmation
     * @param txId Transaction ID
     * @param timeout Timeout in seconds
     * @return true if confirmed, false otherwise
     */
    private suspend fun waitForConfirmation(txId: String, timeout: Int = 10): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // This is wall-clock time, so the deadline shifts if the device clock changes
                // during the wait.
                val startTime = System.currentTimeMillis()
                // Seconds to milliseconds; the default of 10 gives 10,000.
                val timeoutMs = timeout * 1000L

                // Polls about once per second until the timeout; with the default 10 seconds that
                // is roughly ten status checks. A non-confirmation only means it was not seen in
                // time, since the transaction may still confirm later. A poll that fails to reach
                // the node counts as not yet confirmed.
                while (System.currentTimeMillis() - startTime < timeoutMs) {
                    val response = try {
                        client.PendingTransactionInformation(txId).execute()
                    } catch (e: Exception) {
                        null
                    }

                    // A missing or failed reply is skipped, and the next poll comes about a second
                    // later.
                    if (response != null && response.isSuccessful) {
                        val txInfo = response.body()

                        // Transaction is confirmed if it has a confirmed round
                        if (txInfo.confirmedRound != null && txInfo.confirmedRound > 0) {
                            Timber.d("Transaction confirmed in round ${txInfo.confirmedRound}")
                            return@withContext true
                        }
                    }

                    // Wait before checking again
                    Thread.sleep(1000L)
                }

                Timber.w("Transaction confirmation timeout")
                false
            } catch (e: Exception) {
                Timber.e(e, "Exception waiting for confirmation")
                false
            }
        }

    /**
     * Get transaction details
     * @param txId Transaction ID
     * @return Transaction information
     */
    suspend fun getTransaction(txId: String): Result<PendingTransactionResponse> =
        withContext(Dispatchers.IO) {
            try {
                // The reply may describe a transaction that is still pending; its confirmedRound
                // tells whether it has been confirmed.
                val response = client.PendingTransactionInformation(txId).execute()

                if (response.isSuccessful) {
                    Result.success(response.body())
                } else {
                    Result.failure(Exception("Failed to get transaction: ${response.message()}"))
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception getting transaction")
                Result.failure(e)
            }
        }

    /**
     * Validate Algorand address
     * @param address Address to validate
     * @return true if valid
     */
    fun isValidAddress(address: String): Boolean {
        return try {
            // The constructor rejects strings whose encoding or checksum is invalid; the created
            // object is discarded.
            Address(address)
            true
        } catch (e: Exception) {
            // Any exception, not only a parse error, marks the address as invalid.
            false
        }
    }

    /**
     * Test connection to Algorand node
     * @return Result with network status
     */
    suspend fun testConnection(): Result<String> = withContext(Dispatchers.IO) {
        try {
            // Logs the host and the port but not the token.
            Timber.d("Testing connection to node: $serverUrl:$port")
            val response = client.GetStatus().execute()

            if (response.isSuccessful) {
                val status = response.body()
                // lastRound is the latest round the node has seen when it answers.
                val message = "Connected successfully. Last round: ${status.lastRound}"
                Timber.d("Node connection successful. Last round: ${status.lastRound}")
                Result.success(message)
            } else {
                val errorMsg = "Connection failed: ${response.message()}"
                Timber.e(errorMsg)
                Result.failure(Exception(errorMsg))
            }
        } catch (e: Exception) {
            Timber.e(e, "Exception testing node connection")
            Result.failure(e)
        }
    }

    /**
     * Convert microAlgos to Algos
     * @param microAlgos Amount in microAlgos
     * @return Amount in Algos
     */
    fun microAlgosToAlgos(microAlgos: Long): Double {
        // Division by 1,000,000, e.g. 2,500,000 microAlgos gives 2.5 Algos.
        return microAlgos.toDouble() / MICRO_ALGOS_PER_ALGO
    }

    /**
     * Convert Algos to microAlgos
     * @param algos Amount in Algos
     * @return Amount in microAlgos
     */
    fun algosToMicroAlgos(algos: Double): Long {
        // Same rounding as sendPayment, e.g. 0.1 Algos gives 100,000 microAlgos.
        return Math.round(algos * MICRO_ALGOS_PER_ALGO)
    }
}
