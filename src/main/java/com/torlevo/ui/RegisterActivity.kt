/*
 * Collects a user ID, full name and phone, checks that each is filled in and that the ID is not
 * already stored, then opens the palm scanner in register mode. When the scanner returns a palm
 * token, a coroutine creates a blockchain account and saves the user. In local mode the saved palm
 * ID is the scanner token. In cloud mode the user is first registered with the server, and the
 * palm ID is the one the server returns. The isScanning flag and the disabled fields stop a second
 * scan from starting, and the failure paths shown call resetRegistrationForm to re-enable the
 * form.
 */
package com.torlevo.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torlevo.TorleVoApplication
import com.torlevo.R
import com.torlevo.databinding.ActivityRegisterBinding
import com.torlevo.util.NetworkUtils
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Registration activity for new users
 */
class RegisterActivity : AppCompatActivity() {
    
    /**
     * Set in onCreate before setupViews, so every handler below can use it.
     */
    private lateinit var binding: ActivityRegisterBinding
    private lateinit var app: TorleVoApplication
    /**
     * Holds the token from the latest scanner result, or null when that result carried no
     * palm_token extra.
     */
    private var palmToken: String? = null
    /**
     * Set to true by startRegistration and cleared only by resetRegistrationForm; the success path
     * leaves it set because the activity finishes.
     */
    private var isScanning = false
    
    // Palm scan result launcher
    private val palmScanLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val data = result.data
            // If the result has no data or no palm_token extra, this is null and the else branch
            // shows an error and resets the form.
            palmToken = data?.getStringExtra("palm_token")
            
            if (palmToken != null) {
                // Registration successful
                completeRegistration(palmToken!!)
            } else {
                showError("Failed to get palm token")
                resetRegistrationForm()
            }
        } else {
            // Scanning cancelled or failed
            val data = result.data
            // The scanner can set error_shown to say it already showed its own message. For
            // example, a cancelled result with no data gives null, which is not true, so the
            // generic message appears.
            if (data?.getBooleanExtra("error_shown", false) != true) {
                showError("Palm scanning cancelled")
            }
            resetRegistrationForm()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // This cast throws if the manifest's application class is not TorleVoApplication.
        app = application as TorleVoApplication
        
        setupViews()
    }
    
    private fun setupViews() {
        // Back button
        binding.btnBack.setOnClickListener {
            finish()
        }
        
        // Start registration button
        binding.btnStartScan.setOnClickListener {
            // The scanner is launched only when every check in validateInputs passes.
            if (validateInputs()) {
                startRegistration()
            }
        }
    }
    
    private fun validateInputs(): Boolean {
        // Values are trimmed, so input of only spaces counts as empty.
        val userId = binding.etUserId.text.toString().trim()
        val fullName = binding.etFullName.text.toString().trim()
        val phone = binding.etPhone.text.toString().trim()
        
        // Validate User ID
        if (userId.isEmpty()) {
            // Each check returns at the first failure, so an error set on one field stays until a
            // later call passes every check and clears them all.
            binding.tilUserId.error = "User ID is required"
            return false
        }
        
        // Validate Full Name
        if (fullName.isEmpty()) {
            binding.tilFullName.error = "Full name is required"
            return false
        }
        
        // Validate Phone
        if (phone.isEmpty()) {
            binding.tilPhone.error = "Phone number is required"
            return false
        }
        
        // Check if user already exists
        if (app.preferencesManager.userExists(userId)) {
            // This rejects an ID already saved through preferencesManager, before any scan or
            // account creation starts.
            binding.tilUserId.error = getString(R.string.error_user_exists)
            return false
        }
        
        // Clear previous errors
        binding.tilUserId.error = null
        binding.tilFullName.error = null
        binding.tilPhone.error = null
        
        return true
    }
    
    private fun startRegistration() {
        // This guard blocks a second launch while a scan result is still pending, even if the
        // button is tapped again.
        if (isScanning) {
            return
        }
        
        isScanning = true
        
        // Disable inputs during registration
        binding.etUserId.isEnabled = false
        binding.etFullName.isEnabled = false
        binding.etPhone.isEnabled = false
        binding.btnStartScan.isEnabled = false
        
        // Launch palm scanner in registration mode
        val intent = Intent(this, PalmScanActivity::class.java).apply {
            // The mode extra tells PalmScanActivity to run its registration flow.
            putExtra("mode", "register")
        }
        palmScanLauncher.launch(intent)
    }
    
    private fun completeRegistration(palmToken: String) {
        // The fields are disabled during the scan, so these values match the ones that passed
        // validation.
        val userId = binding.etUserId.text.toString().trim()
        val fullName = binding.etFullName.text.toString().trim()
        val phone = binding.etPhone.text.toString().trim()
        
        // Show progress
        binding.progressBar.visibility = View.VISIBLE
        // The bar is set to a fixed 50 while the account is created and saved.
        binding.progressBar.progress = 50
        
        // The lifecycleScope coroutine is cancelled if the activity is destroyed before
        // registration finishes.
        lifecycleScope.launch {
            try {
                val useCloud = app.preferencesManager.isCloudModeEnabled()
                
                if (useCloud) {
                    // Cloud mode: Register with server
                    completeCloudRegistration(userId, fullName, phone, palmToken)
                } else {
                    // Local mode: Create account locally
                    completeLocalRegistration(userId, fullName, phone, palmToken)
                }
                
            } catch (e: Exception) {
                Timber.e(e, "Registration failed")
                // Any exception thrown in either mode ends up here. Its message is shown if
                // present, otherwise the register_failed string with Unknown error.
                showError(e.message ?: getString(R.string.register_failed, "Unknown error"))
                resetRegistrationForm()
            }
        }
    }
    
    private suspend fun completeLocalRegistration(
        userId: String,
        fullName: String,
        phone: String,
        palmToken: String
    ) {
        // Show palm token in progress text
        binding.tvProgress.text = "Palm registered with token: $palmToken"
        
        // Create Algorand account
        binding.tvProgress.text = "Creating blockchain wallet..."
        // The returned address, privateKey and mnemonic are all saved with the user below.
        val accountInfo = app.algorandManager.createAccount()
        
        // Save user (using API token as palm ID)
        app.preferencesManager.saveUser(
            userId = userId,
            walletAddress = accountInfo.address,
            privateKey = accountInfo.privateKey,
            mnemonic = accountInfo.mnemonic,
            fullName = fullName,
            phone = phone,
            palmId = palmToken
        )
        
        // In local mode the scanner token itself was stored as palmId.
        Timber.d("User registered successfully (local): $userId")
        
        // Show success with account details
        showSuccessDialog(accountInfo.address, accountInfo.mnemonic)
    }
    
    private suspend fun completeCloudRegistration(
        userId: String,
        fullName: String,
        phone: String,
        palmToken: String
    ) {
        // Check cloud mode requirements
        val error = NetworkUtils.checkCloudModeRequirements(this@RegisterActivity, app.preferencesManager)
        if (error != null) {
            // A non-null requirement error becomes an exception, so completeRegistration's catch
            // shows it and resets the form.
            throw Exception(error)
        }
        
        // Initialize cloud client if needed
        if (app.cloudPalmManager == null) {
            // The client is created only when absent. If it is still null after this call, the
            // next statement throws.
            app.initializeCloudClient()
        }
        
        val cloudManager = app.cloudPalmManager
            ?: throw Exception("Cloud client not initialized. Please check server URL in Settings.")
        
        // Get palm template from last enrollment
        binding.tvProgress.text = "Retrieving palm template..."
        // The template comes from palmVeinManager's last enrollment, not from the scan result, so
        // cloud mode depends on that scan having stored one.
        val palmTemplate = app.palmVeinManager.lastEnrolledTemplate
            ?: throw Exception("Palm template not found. Please try registration again.")
        
        // Create Algorand account
        binding.tvProgress.text = "Creating blockchain wallet..."
        // The account is created before the server call, so if that call fails this account is
        // never saved.
        val accountInfo = app.algorandManager.createAccount()
        
        // Register with cloud server
        binding.tvProgress.text = "Registering with cloud server..."
        val result = cloudManager.registerUser(
            userId = userId,
            userName = fullName,
            phone = phone,
            walletAddress = accountInfo.address,
            mnemonic = accountInfo.mnemonic,
            palmTemplate = palmTemplate
        )
        
        if (result.isFailure) {
            // This converts a failed Result into an exception carrying the cause's message, or
            // null when there is none.
            throw Exception("Cloud registration failed: ${result.exceptionOrNull()?.message}")
        }
        
        // This cannot throw, because the failure case has already been handled above.
        val palmId = result.getOrThrow()
        
        // Save user locally (with cloud palmId)
        app.preferencesManager.saveUser(
            userId = userId,
            walletAddress = accountInfo.address,
            privateKey = accountInfo.privateKey,
            mnemonic = accountInfo.mnemonic,
            fullName = fullName,
            phone = phone,
            palmId = palmId  // Use cloud-assigned palmId
        )
        
        Timber.d("User registered successfully (cloud): $userId, palmId: $palmId")
        
        // Show success with account details
        showSuccessDialog(accountInfo.address, accountInfo.mnemonic)
    }
    
    private fun showSuccessDialog(walletAddress: String, mnemonic: String) {
        // The name is read again from the form and passed to the wallet screen.
        val userName = binding.etFullName.text.toString().trim()
        
        // Navigate to wallet display screen
        val intent = Intent(this, WalletDisplayActivity::class.java).apply {
            putExtra("wallet_address", walletAddress)
            putExtra("mnemonic", mnemonic)
            putExtra("user_name", userName)
        }
        startActivity(intent)
        // Finishing removes this form from the back stack after a successful registration.
        finish()
    }
    
    private fun showError(message: String) {
        // The OK button has no listener, so it only dismisses the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle("Registration Failed")
            .setMessage(message)
            .setPositiveButton(R.string.btn_ok, null)
            .show()
    }
    
    private fun resetRegistrationForm() {
        // Clearing the flag lets startRegistration run again on the next button press.
        isScanning = false
        
        // Enable inputs
        binding.etUserId.isEnabled = true
        binding.etFullName.isEnabled = true
        binding.etPhone.isEnabled = true
        binding.btnStartScan.isEnabled = true
        
        // Hide progress
        binding.progressBar.visibility = View.GONE
        binding.progressBar.progress = 0
        // This puts back the instruction text in place of any progress message written during
        // registration.
        binding.tvProgress.text = getString(R.string.register_instruction)
    }
}
