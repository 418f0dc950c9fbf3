package com.torlevo.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.torlevo.databinding.ActivityWalletDisplayBinding

/**
 * Shows the new user's wallet address and mnemonic after registration
 */
class WalletDisplayActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWalletDisplayBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWalletDisplayBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.tvUserName.text = intent.getStringExtra("user_name") ?: ""
        binding.tvWalletAddress.text = intent.getStringExtra("wallet_address") ?: ""
        binding.tvMnemonic.text = intent.getStringExtra("mnemonic") ?: ""

        binding.btnDone.setOnClickListener {
            finish()
        }
    }
}
