package com.torlevo.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.torlevo.databinding.ActivityPaymentResultBinding

/**
 * Shows the outcome of a payment: transaction details on success, the error message on failure
 */
class PaymentResultActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaymentResultBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPaymentResultBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both layouts start hidden; exactly one is shown.
        if (intent.getBooleanExtra("extra_success", false)) {
            binding.layoutSuccess.visibility = View.VISIBLE
            binding.tvSuccessTxId.text = intent.getStringExtra("extra_tx_id") ?: ""
            binding.tvSuccessAmount.text = "${intent.getDoubleExtra("extra_amount", 0.0)} ALGO"
            binding.tvSuccessMerchant.text = intent.getStringExtra("extra_merchant") ?: ""
        } else {
            binding.layoutFailure.visibility = View.VISIBLE
            binding.tvFailureMessage.text = intent.getStringExtra("extra_error_message") ?: ""
        }

        binding.btnDone.setOnClickListener {
            finish()
        }
    }
}
