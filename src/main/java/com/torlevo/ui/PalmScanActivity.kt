/*
 * Runs a full-screen palm scan that either enrolls a palm or identifies one, then reports the
 * outcome to the calling activity through a result Intent. onCreate reads the mode and sets the
 * expected scan count. After a two-second countdown, startScanning starts the animations, the
 * alternating hand feedback and a coroutine for enrollment or authentication. View changes run on
 * the main-looper handler or through runOnUiThread, and isScanning gates the repeating feedback
 * and the next-scan prompt. Each path ends in completeScan (RESULT_OK) or showError
 * (RESULT_CANCELED), and both finish after a delay; onDestroy cancels animators, releases the
 * player and drops pending handler callbacks.
 */
package com.torlevo.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torlevo.TorleVoApplication
import com.torlevo.R
import com.torlevo.data.AuthResult
import com.torlevo.databinding.ActivityPalmScanBinding
import com.torlevo.util.ErrorTranslator
import com.torlevo.util.NetworkUtils
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Palm Scan Activity - Captures palm samples for enrollment or authentication
 */
class PalmScanActivity : AppCompatActivity() {

    /**
     * Intent keys and values shared with callers: EXTRA_MODE selects register or authenticate, and
     * the RESULT_ keys name the extras this activity puts in its result Intent.
     */
    companion object {
        const val EXTRA_MODE = "mode"
        const val MODE_REGISTER = "register"
        const val MODE_AUTHENTICATE = "authenticate"

        /**
         * Palm token and scan count are set only on success, the auth result only in authenticate
         * mode when an AuthResult was built, and the two error keys only by showError.
         */
        const val RESULT_PALM_TOKEN = "palm_token"
        const val RESULT_SCAN_COUNT = "scan_count"
        const val RESULT_AUTH_RESULT = "auth_result"
        const val RESULT_ERROR_SHOWN = "error_shown"
        const val RESULT_ERROR_MESSAGE = "error_message"
    }

    private lateinit var binding: ActivityPalmScanBinding
    private lateinit var app: TorleVoApplication

    /**
     * The default of 4 is overwritten in onCreate and again by each enrollment progress callback.
     */
    private var scanMode: String = MODE_REGISTER
    private var scanCount = 0
    private var maxScans = 4
    /**
     * Filled by the enrollment or authentication path before completeScan reads them into the
     * result Intent.
     */
    private var palmToken: String? = null
    private var authResult: AuthResult? = null

    /**
     * Carries the countdown, the feedback loop and the delayed finish calls; onDestroy removes all
     * its callbacks so none runs after the activity is gone.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var scanLineAnimator: ValueAnimator? = null
    private var arrowAnimator: ValueAnimator? = null
    /**
     * Set true by startScanning and false by completeScan, showError and onDestroy; the feedback
     * runnable stops reposting itself once it is false.
     */
    private var isScanning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Full screen and hide the action bar
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        supportActionBar?.hide()

        binding = ActivityPalmScanBinding.inflate(layoutInflater)
        setContentView(binding.root)

        app = application as TorleVoApplication

        // A missing extra falls back to register, while any other value, including an unknown
        // string, takes the authenticate path because startScanning only tests for MODE_REGISTER.
        scanMode = intent.getStringExtra(EXTRA_MODE) ?: MODE_REGISTER
        // Register expects 4 samples until the manager reports its own total through the progress
        // callback; any other mode expects 1.
        maxScans = if (scanMode == MODE_REGISTER) 4 else 1

        setupViews()

        // Start preparation countdown
        startPreparationCountdown()
    }

    private fun setupViews() {
        // Cancel returns RESULT_CANCELED with no extras, so a caller can tell a user cancel from
        // an error result, which carries RESULT_ERROR_SHOWN.
        binding.btnCancel.setOnClickListener {
            setResult(RESULT_CANCELED)
            finish()
        }

        // Start arrow animation
        startArrowAnimation()

        // Initialize progress display
        updateScanProgress()
        updateStatusText("Preparing...", Color.WHITE)
    }

    private fun startArrowAnimation() {
        // Fades both arrows between half and full opacity, 800 ms each way, repeating until
        // onDestroy cancels it.
        arrowAnimator = ValueAnimator.ofFloat(0.5f, 1f).apply {
            duration = 800
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.REVERSE
            addUpdateListener { animation ->
                val alpha = animation.animatedValue as Float
                binding.ivArrowLeft.alpha = alpha
                binding.ivArrowRight.alpha = alpha
            }
        }
        arrowAnimator?.start()
    }

    private fun startPreparationCountdown() {
        // The runnable captures and decrements this value across posts: it shows 2, after 1 s
        // shows 1, and after another second reaches 0 and starts scanning, so scanning begins
        // about 2 s after onCreate.
        var countdown = 2
        binding.tvStatus.text = "Get ready... $countdown"

        val countdownRunnable = object : Runnable {
            override fun run() {
                countdown--
                if (countdown > 0) {
                    binding.tvStatus.text = "Get ready... $countdown"
                    handler.postDelayed(this, 1000)
                } else {
                    // Start scanning
                    binding.tvStatus.text = "Position hand ABOVE sensor"
                    startScanning()
                }
            }
        }

        handler.postDelayed(countdownRunnable, 1000)
    }

    /**
     * With scanCount still 0 the scan-line animation here runs from 0 to 0; the line only advances
     * when enrollment callbacks raise scanCount.
     */
    private fun startScanning() {
        isScanning = true
        updateStatusText("Position hand ABOVE sensor", Color.WHITE)
        startScanLineAnimation()

        // Show periodic feedback texts (hand_red and hand_green)
        startDistanceFeedback()

        if (scanMode == MODE_REGISTER) {
            // Register mode - capture samples
            startPalmEnrollment()
        } else {
            // Authenticate mode - identify palm
            startPalmAuthentication()
        }
    }

    /**
     * The toggle runs on timers alone, with no input from the scan: the first change comes after
     * 500 ms, then every 1500 ms it flips between the green and red hand and their status texts.
     */
    private fun startDistanceFeedback() {
        // Simulate distance feedback - alternate between good and bad positions
        var isGoodPosition = false
        val feedbackRunnable = object : Runnable {
            override fun run() {
                // Returning without reposting is what ends the loop once scanning has stopped.
                if (!isScanning) return

                isGoodPosition = !isGoodPosition
                if (isGoodPosition) {
                    // Good position - show glow
                    binding.ivHandIcon.setImageResource(R.drawable.ic_hand_green)
                    updateStatusText("Perfect! Hold steady...", Color.WHITE)
                } else {
                    // Bad position - show no glow
                    binding.ivHandIcon.setImageResource(R.drawable.ic_hand_red)
                    updateStatusText("Adjust distance", Color.WHITE)
                }

                handler.postDelayed(this, 1500)
            }
        }
        handler.postDelayed(feedbackRunnable, 500)
    }

    private fun startPalmEnrollment() {
        // Runs in lifecycleScope, so the coroutine is cancelled when the activity is destroyed;
        // view updates from the progress lambda are wrapped in runOnUiThread.
        lifecycleScope.launch {
            try {
                // Enroll palm with callbacks for each scan
                val result = app.palmVeinManager.registerPalm(
                    null,
                    { current, total ->
                        runOnUiThread {
                            // Each callback reports the current sample and the total; for example
                            // current 2 of 4 shows "Scan 2/4" and 50%, and animates the line from
                            // 25% to 50%.
                            scanCount = current
                            maxScans = total
                            updateScanProgress()
                            startScanLineAnimation()
                            // Play beep for each successful scan
                            playBeepSound()
                            // Show success image
                            showScanSuccess()
                        }
                    },
                    null
                )

                // A failed Result and a thrown exception both end in showError with a translated
                // message.
                if (result.isSuccess) {
                    palmToken = result.getOrNull()
                    runOnUiThread {
                        completeScan()
                    }
                } else {
                    runOnUiThread {
                        showError(ErrorTranslator.translateForUser(result.exceptionOrNull()?.message))
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception during enrollment")
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(e.message))
                }
            }
        }
    }

    private fun startPalmAuthentication() {
        lifecycleScope.launch {
            try {
                // Check if cloud mode is enabled
                val isCloudMode = app.preferencesManager.isCloudModeEnabled()

                if (isCloudMode) {
                    // Authenticate using cloud mode
                    authenticateWithCloud()
                } else {
                    // Authenticate using local mode
                    authenticateLocally()
                }
            } catch (e: Exception) {
                Timber.e(e, "Exception during authentication")
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(e.message))
                }
            }
        }
    }

    private suspend fun authenticateWithCloud() {
        // Each failed precondition below throws, so this single catch turns every failure into a
        // translated message shown by showError.
        try {
            // Check cloud mode requirements
            val requirementCheck = NetworkUtils.checkCloudModeRequirements(this, app.preferencesManager)
            // A non-null value is a message describing an unmet requirement, and it becomes the
            // exception text.
            if (requirementCheck != null) {
                throw Exception(requirementCheck)
            }

            // Ensure cloud client is initialized
            if (app.cloudPalmManager == null) {
                // One lazy initialization attempt; if cloudPalmManager is still null afterwards,
                // the elvis below throws with a hint about the server URL.
                app.initializeCloudClient()
            }

            val cloudPalmManager = app.cloudPalmManager
                ?: throw Exception("Cloud client not initialized. Please check server URL in Settings.")

            // Extract palm feature before authentication
            val featureResult = app.palmVeinManager.extractFeature()
            if (featureResult.isFailure) {
                throw Exception("Failed to extract palm feature: ${featureResult.exceptionOrNull()?.message}")
            }

            val feature = featureResult.getOrNull()
                ?: throw Exception("Failed to extract palm feature")

            // Store the captured feature in the palm vein manager
            app.palmVeinManager.setLastCapturedFeature(feature)

            // Authenticate with server
            val authenticateResult = cloudPalmManager.authenticateUser(feature)

            if (authenticateResult.isSuccess) {
                // The token serves both as palmId in the AuthResult and as the palmToken returned
                // to the caller.
                val (token, user, mnemonic) = authenticateResult.getOrThrow()

                Timber.d("Cloud authentication successful: ${user.userId}")

                // Store auth result
                authResult = AuthResult(
                    userId = user.userId,
                    userName = user.name,
                    walletAddress = user.walletAddress,
                    mnemonic = mnemonic,
                    palmId = token
                )

                palmToken = token
                // Forced to 1 so the result reports a single scan.
                scanCount = 1

                runOnUiThread {
                    playBeepSound()
                    completeScan()
                }
            } else {
                throw Exception("Authentication failed: ${authenticateResult.exceptionOrNull()?.message}")
            }
        } catch (e: Exception) {
            Timber.e(e, "Cloud authentication error")
            runOnUiThread {
                showError(ErrorTranslator.translateForUser(e.message))
            }
        }
    }

    /**
     * Maps the identified palm token to a user id through preferences, then requires that user to
     * exist and to have both a wallet address and a mnemonic; each missing piece yields its own
     * message.
     */
    private suspend fun authenticateLocally() {
        try {
            val result = app.palmVeinManager.identifyPalm()

            if (result.isSuccess) {
                val userPalmToken = result.getOrNull()

                if (userPalmToken != null) {
                    // Get user ID from token mapping
                    val userId = app.preferencesManager.getUserByPalmId(userPalmToken)

                    if (userId != null && app.preferencesManager.userExists(userId)) {
                        // A missing name falls back to "Unknown" and does not block success,
                        // unlike a missing wallet address or mnemonic.
                        val userName = app.preferencesManager.getUserName(userId) ?: "Unknown"
                        val walletAddress = app.preferencesManager.getWalletAddress(userId)
                        val mnemonic = app.preferencesManager.getMnemonic(userId)

                        if (walletAddress != null && mnemonic != null) {
                            authResult = AuthResult(
                                userId = userId,
                                userName = userName,
                                walletAddress = walletAddress,
                                mnemonic = mnemonic,
                                palmId = userPalmToken
                            )

                            palmToken = userPalmToken
                            scanCount = 1

                            runOnUiThread {
                                playBeepSound()
                                completeScan()
                            }
                        } else {
                            runOnUiThread {
                                showError("Wallet not found")
                            }
                        }
                    } else {
                        runOnUiThread {
                            showError("User not found")
                        }
                    }
                } else {
                    runOnUiThread {
                        showError("No matching palm found")
                    }
                }
            } else {
                runOnUiThread {
                    showError(ErrorTranslator.translateForUser(result.exceptionOrNull()?.message))
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "Local authentication error")
            runOnUiThread {
                showError(ErrorTranslator.translateForUser(e.message))
            }
        }
    }

    private fun startScanLineAnimation() {
        // Calculate progress percentage based on scan count (25% per scan)
        val startProgress = if (scanCount == 0) 0f else ((scanCount - 1) * 25).toFloat()
        val endProgress = (scanCount * 25).toFloat()

        // Cancelling the previous animator keeps two animators from both writing translationY.
        scanLineAnimator?.cancel()
        scanLineAnimator = ValueAnimator.ofFloat(startProgress, endProgress).apply {
            duration = 2000
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                // Update scan line position
                val totalHeight = binding.handContainer.height
                // Before layout the container height is 0, so the line stays put while the
                // percentage text still updates.
                if (totalHeight > 0) {
                    binding.scanLine.translationY = (totalHeight * progress / 100f)
                }
                // Update progress percentage
                binding.tvProgress.text = "${progress.toInt()}%"
            }
        }
        scanLineAnimator?.start()
    }

    private fun showScanSuccess() {
        // Show success hand image with green glow
        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_green)
        // The green hand set here can be replaced by the feedback loop on its next tick.
        updateStatusText("Scan captured!", Color.WHITE)

        // Prompt for the next scan after a short delay
        handler.postDelayed({
            // Prompts only while scanning continues and more samples are expected, so the text
            // from completeScan or showError is not overwritten.
            if (isScanning && scanCount < maxScans) {
                updateStatusText("Position your hand", Color.WHITE)
            }
        }, 1000)
    }

    private fun completeScan() {
        // Clearing the flag first stops the feedback loop and the next-scan prompt from replacing
        // the final status text.
        isScanning = false
        scanLineAnimator?.cancel()

        // Animate to 100%
        val finalAnimator = ValueAnimator.ofFloat(0f, 100f).apply {
            duration = 1000
            interpolator = LinearInterpolator()
            addUpdateListener { animation ->
                val progress = animation.animatedValue as Float
                val totalHeight = binding.handContainer.height
                if (totalHeight > 0) {
                    binding.scanLine.translationY = (totalHeight * progress / 100f)
                }
            }
        }
        finalAnimator.start()

        updateStatusText(
            if (scanMode == MODE_REGISTER) "Registration Complete!" else "Authentication Successful!",
            Color.WHITE
        )
        binding.tvProgress.text = "100%"
        binding.tvScanCount.text = "Complete"

        // Play success sound
        playSuccessSound()

        // Return result after delay
        handler.postDelayed({
            // Posted 2 s after completion so the final text and sound are seen first; if the
            // activity is destroyed before then, onDestroy removes this callback and no result is
            // set.
            val resultIntent = Intent().apply {
                putExtra(RESULT_PALM_TOKEN, palmToken)
                putExtra(RESULT_SCAN_COUNT, scanCount)
                if (scanMode == MODE_AUTHENTICATE && authResult != null) {
                    putExtra(RESULT_AUTH_RESULT, authResult)
                }
            }
            setResult(RESULT_OK, resultIntent)
            finish()
        }, 2000)
    }

    /**
     * The message stays on screen for 3 s, then the activity returns RESULT_CANCELED with
     * RESULT_ERROR_SHOWN true and the message.
     */
    private fun showError(message: String) {
        isScanning = false
        scanLineAnimator?.cancel()

        // Show red hand (no glow)
        binding.ivHandIcon.setImageResource(R.drawable.ic_hand_red)

        updateStatusText(message, Color.WHITE)

        handler.postDelayed({
            val resultIntent = Intent().apply {
                putExtra(RESULT_ERROR_SHOWN, true)
                putExtra(RESULT_ERROR_MESSAGE, message)
            }
            setResult(RESULT_CANCELED, resultIntent)
            finish()
        }, 3000)
    }

    private fun updateScanProgress() {
        binding.tvScanCount.text = "Scan $scanCount/$maxScans"

        // Update progress percentage
        val progressPercentage = if (maxScans > 0) (scanCount * 100) / maxScans else 0
        binding.tvProgress.text = "$progressPercentage%"
    }

    private fun updateStatusText(text: String, color: Int) {
        binding.tvStatus.text = text
        binding.tvStatus.setTextColor(color)
    }

    /**
     * A single player is shared by both sounds; each play releases the previous instance first, so
     * only one is held at a time.
     */
    private var mediaPlayer: MediaPlayer? = null

    private fun playBeepSound() {
        try {
            mediaPlayer?.release()
            // MediaPlayer.create returns null when it cannot create a player, and the safe call
            // then skips start.
            mediaPlayer = MediaPlayer.create(this, R.raw.beep)
            mediaPlayer?.start()
        } catch (e: Exception) {
            Timber.e(e, "Failed to play beep sound")
        }
    }

    private fun playSuccessSound() {
        try {
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, R.raw.success)
            mediaPlayer?.start()
        } catch (e: Exception) {
            Timber.e(e, "Failed to play success sound")
        }
    }

    /**
     * Stops every timed or animated action the activity started and releases the player, so no
     * handler callback or animator touches its views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        isScanning = false
        scanLineAnimator?.cancel()
        arrowAnimator?.cancel()
        mediaPlayer?.release()
        handler.removeCallbacksAndMessages(null)
    }
}
