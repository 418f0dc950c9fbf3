/*
 * Takes a payment amount, sends the user through palm authentication, then pays the active
 * merchant on Algorand from the authenticated wallet. A tap on the pay button runs validateInputs,
 * and then authenticateAndPay starts PalmScanActivity through palmScanLauncher. Its callback
 * either resets the form or passes the AuthResult to processPayment. processPayment checks the
 * wallet balance in a lifecycle coroutine and calls executePayment, which sends the transaction,
 * saves it through preferencesManager and opens PaymentResultActivity. The shared isProcessing
 * flag stops a second scan from starting while one is already under way.
 */
package com.torlevo.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torlevo.TorleVoApplication
import com.torlevo.R
import com.torlevo.data.AuthResult
import com.torlevo.databinding.ActivityPaymentBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Payment Activity for ATL Pay
 * Handles amount input, authentication, and payment execution
 */
class PaymentActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any click can reach validateInputs or processPayment, which both read
     * preferencesManager and algorandManager from it.
     */
    private lateinit var app: TorleVoApplication
    private lateinit var binding: ActivityPaymentBinding

    /**
     * Raised by authenticateAndPay and lowered on cancel, on a missing result or on any failure;
     * on success it stays raised because the activity finishes.
     */
    private var isProcessing = false

    // Activity result launcher for PalmScanActivity
    private val palmScanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The launcher is registered in a field initializer, as the result API requires
            // registration before the activity starts. The key must match the one PalmScanActivity
            // puts in its result; a missing extra gives null and takes the failure branch.
            val authResult = result.data?.getParcelableExtra<AuthResult>("auth_result")
            if (authResult != null) {
                // Process payment with authenticated user
                processPayment(authResult)
            } else {
                showLoading(false)
                showErrorDialog("Failed to get authentication result")
                resetPaymentForm()
            }
        } else {
            showLoading(false)
            // Don't show error dialog if it was already shown by PalmScanActivity
            val hasShownError = result.data?.getBooleanExtra("error_shown", false) ?: false
            // The flag falls back to false when no result Intent comes back at all, as after a
            // back press, so a plain cancel still shows this dialog.
            if (!hasShownError) {
                showErrorDialog("Palm authentication cancelled")
            }
            // Only clears isProcessing; the typed amount stays in the field so the user can retry.
            resetPaymentForm()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPaymentBinding.inflate(layoutInflater)
        setContentView(binding.root)

        app = application as TorleVoApplication

        setupViews()
    }

    private fun setupViews() {
        // Back button
        binding.btnBack.setOnClickListener {
            finish()
        }

        // Authenticate & Pay button
        binding.btnAuthenticatePay.setOnClickListener {
            // A failed check shows its own dialog and leaves isProcessing untouched, so no scan
            // starts.
            if (validateInputs()) {
                authenticateAndPay()
            }
        }

        // Load active merchant info
        loadActiveMerchant()
    }

    private fun loadActiveMerchant() {
        val merchantName = app.preferencesManager.getActiveMerchantName()
        val merchantAddress = app.preferencesManager.getActiveMerchantAddress()

        // Both values must be present; if either is missing, the card shows the Settings hint,
        // which matches the merchant check in validateInputs.
        if (merchantName != null && merchantAddress != null) {
            binding.tvActiveMerchant.text = merchantName
            binding.tvMerchantAddress.text = merchantAddress
        } else {
            binding.tvActiveMerchant.text = "No active merchant"
            binding.tvMerchantAddress.text = "Select merchant in Settings"
        }
    }

    private fun validateInputs(): Boolean {
        val amountText = binding.etAmount.text.toString().trim()
        val merchantAddress = app.preferencesManager.getActiveMerchantAddress()

        // Checks run top to bottom and stop at the first failure: "abc" fails the parse branch,
        // "0" or "-3" fails the positive branch, and " 12.5 " passes both because of the trim,
        // leaving the merchant checks to decide.
        return when {
            amountText.isEmpty() || amountText.toDoubleOrNull() == null -> {
                showErrorDialog("Please enter a valid amount")
                false
            }
            amountText.toDouble() <= 0 -> {
                showErrorDialog("Amount must be greater than 0")
                false
            }
            merchantAddress == null -> {
                showErrorDialog("No active merchant selected. Please select a merchant in Settings.")
                false
            }
            !app.algorandManager.isValidAddress(merchantAddress) -> {
                showErrorDialog("Invalid merchant address. Please update in Settings.")
                false
            }
            else -> true
        }
    }

    private fun authenticateAndPay() {
        // Ignores further taps while a scan or payment is in progress.
        if (isProcessing) return

        isProcessing = true

        val intent = Intent(this, PalmScanActivity::class.java).apply {
            putExtra("mode", "authenticate")
        }
        palmScanLauncher.launch(intent)
    }

    private fun processPayment(authResult: AuthResult) {
        showLoading(true, getString(R.string.payment_authenticating))

        // Runs in lifecycleScope, so this work is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            try {
                Timber.d("Processing payment for user: ${authResult.userId}")

                // Check balance first
                showLoading(true, "Checking balance...")
                Timber.d("Fetching balance for address: ${authResult.walletAddress}")

                val balanceResult = app.algorandManager.getBalance(authResult.walletAddress)

                // A failed lookup is rethrown as a plain Exception, so the catch below shows one
                // dialog that carries the lookup's message.
                if (balanceResult.isFailure) {
                    val error = balanceResult.exceptionOrNull()
                    Timber.e(error, "Failed to fetch balance")
                    throw Exception("Failed to fetch balance: ${error?.message ?: "Unknown error"}")
                }

                val balance = balanceResult.getOrThrow()
                val balanceInAlgo = app.algorandManager.microAlgosToAlgos(balance)
                Timber.d("Balance fetched successfully: $balance microAlgos = $balanceInAlgo ALGO")

                // Read again from the field rather than passed on from validateInputs, so the
                // amount is whatever the field holds when the scan returns.
                val amount = binding.etAmount.text.toString().toDouble()
                // Example: a converted balance of 4.2 against an entered 5.0 raises the
                // insufficient-funds message, while equal values pass; only the entered amount
                // takes part in this comparison.
                if (balanceInAlgo < amount) {
                    throw Exception(getString(R.string.error_insufficient_funds))
                }

                // Get active merchant address
                val merchantAddress = app.preferencesManager.getActiveMerchantAddress()
                    ?: throw Exception("No active merchant")

                // Show processing state
                runOnUiThread {
                    showLoading(true, "Processing payment...")
                }

                // Execute payment
                executePayment(authResult, merchantAddress, amount)

            } catch (e: Exception) {
                // A screen destroyed mid-payment cancels the coroutine; that is no failure to show.
                if (e is CancellationException) throw e
                Timber.e(e, "Payment processing failed")
                showLoading(false)
                // Failures before sending show a dialog and keep the user on the form to retry,
                // whereas failures in executePayment open the result screen instead.
                val errorMessage = e.message ?: getString(R.string.error_authentication_failed)
                showErrorDialog(errorMessage)
                isProcessing = false
            }
        }
    }

    private suspend fun executePayment(
        authResult: AuthResult,
        merchantAddress: String,
        amount: Double
    ) {
        try {
            // Execute atomic transaction
            val paymentResult = app.algorandManager.sendAtomicPayment(
                fromMnemonic = authResult.mnemonic,
                toAddress = merchantAddress,
                amountAlgos = amount,
                note = "ATL Pay Transaction"
            )

            runOnUiThread {
                showLoading(false)
            }

            // The transaction is saved to history only after a successful send, and before the
            // result screen opens.
            if (paymentResult.isSuccess) {
                val result = paymentResult.getOrThrow()
                Timber.d("Payment successful: ${result.txId}")

                // Save transaction to history
                app.preferencesManager.saveTransaction(
                    txId = result.txId,
                    fromAddress = authResult.walletAddress,
                    toAddress = merchantAddress,
                    amount = amount,
                    note = "ATL Pay Transaction",
                    userName = authResult.userName
                )

                // Show success screen
                runOnUiThread {
                    showSuccessScreen(result.txId, amount, merchantAddress)
                }
            } else {
                // Thrown into the catch below, so a failed Result reaches the same error screen as
                // a thrown exception; a failure without an exception gets a generic message.
                throw paymentResult.exceptionOrNull() ?: Exception("Payment failed")
            }

        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends without opening an error screen.
            if (e is CancellationException) throw e
            Timber.e(e, "Payment failed")
            runOnUiThread {
                showLoading(false)
                val errorMessage = e.message ?: getString(R.string.payment_failed, "Unknown error")
                showErrorScreen(errorMessage)
            }
            // Lowered for completeness, although showErrorScreen has already finished the
            // activity.
            isProcessing = false
        }
    }

    private fun showSuccessScreen(txId: String, amount: Double, merchant: String) {
        val intent = Intent(this, PaymentResultActivity::class.java).apply {
            putExtra("extra_success", true)
            putExtra("extra_tx_id", txId)
            putExtra("extra_amount", amount)
            putExtra("extra_merchant", merchant)
        }
        startActivity(intent)
        // Finishing removes this screen from the back stack, so going back from the result screen
        // does not return to the filled-in form.
        finish()
    }

    private fun showErrorScreen(errorMessage: String) {
        val intent = Intent(this, PaymentResultActivity::class.java).apply {
            putExtra("extra_success", false)
            putExtra("extra_error_message", errorMessage)
        }
        startActivity(intent)
        finish()
    }

    /**
     * The message is set even when hiding, so a call with show false also resets the text to the
     * default loading string.
     */
    private fun showLoading(show: Boolean, message: String = getString(R.string.loading)) {
        binding.loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        binding.tvLoadingMessage.text = message
    }

    private fun showErrorDialog(message: String) {
        // The null listener means OK only dismisses the dialog and does not change the form.
        MaterialAlertDialogBuilder(this)
            .setTitle("Error")
            .setMessage(message)
            .setPositiveButton(R.string.btn_ok, null)
            .show()
    }

    private fun resetPaymentForm() {
        // Only isProcessing is reset; the amount field and the merchant labels are left as they
        // are.
        isProcessing = false
    }
}
