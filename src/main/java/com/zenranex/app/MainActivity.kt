package com.zenranex.app

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import com.zenranex.app.notify.QuietReminderNotification
import com.zenranex.app.ui.nav.AppNavHost
import com.zenranex.app.ui.theme.ZenraNexTheme

/**
 * Single-activity host. Edge-to-edge, requests the runtime notification
 * permission on 33+, and routes notification taps and the auth redirect
 * into the nav host.
 */
class MainActivity : ComponentActivity() {

    // Android 13+: ask for notifications. The result is ignored.
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // What the launching intent asks to navigate to ([LaunchRequest]); the trailing `nonce`
    // changes for every distinct request.
    /**
     * Compose state, so the nav host recomposes whenever a new intent replaces the request. The
     * nonce makes two identical taps compare unequal.
     */
    private val launchRequest = mutableStateOf(LaunchRequest())

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        /**
         * Parsed before setContent so the first composition already sees the launch target.
         */
        handleIntent(intent)
        setContent {
            ZenraNexTheme {
                // Keyed on Unit, so it asks once per composition, including after the activity is
                // recreated.
                LaunchedEffect(Unit) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
                Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    // Reading value here subscribes this content to later requests from
                    // onNewIntent.
                    val request = launchRequest.value
                    AppNavHost(
                        startPetId = request.petId,
                        startDoseSlot = request.doseSlot,
                        startActivitySession = request.activitySession,
                        startAccount = request.account,
                        navigationNonce = request.nonce,
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Sync on every return to the app, record the open, and drop the
        // quiet reminder.
        Graph.syncTrigger.now()
        Graph.prefs.lastOpenedAt = System.currentTimeMillis()
        QuietReminderNotification.hide(this)
    }

    // A new intent for the running activity arrives here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent, not the one that created the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // The auth redirect is handed to the auth flow and opens the account screen.
        if (Graph.auth.isReturn(intent?.data)) {
            Graph.auth.pendingReturn.value = intent?.data
            // copy keeps the previous pet, slot and session fields; only account and the nonce
            // change.
            launchRequest.value = launchRequest.value.copy(
                account = true,
                nonce = launchRequest.value.nonce + 1,
            )
            return
        }
        // 0 is the default for a missing extra, so a pet id of 0 counts as absent.
        val petId = intent?.getLongExtra(EXTRA_PET_ID, 0L).takeIf { it != 0L }
        val slot = intent?.getStringExtra(EXTRA_DOSE_SLOT)
        val session = intent?.getBooleanExtra(EXTRA_ACTIVITY_SESSION, false) ?: false
        // rate is only checked here. A rate-only intent yields a request with empty fields,
        // account reset to false and a new nonce.
        val rate = intent?.getBooleanExtra(EXTRA_ACTIVITY_RATE, false) ?: false
        if (petId == null && slot == null && !session && !rate) return   // app-icon launch
        // A fresh nonce per distinct launch request.
        launchRequest.value = LaunchRequest(
            petId = petId,
            doseSlot = slot,
            activitySession = session,
            nonce = launchRequest.value.nonce + 1,
        )
    }

    companion object {
        // Activity launch + the notification taps: a pet to open and/or a
        // dose slot to start logging.
        const val EXTRA_PET_ID = "extra_pet_id"
        const val EXTRA_DOSE_SLOT = "extra_dose_slot"

        // The activity-session notification's actions.
        const val EXTRA_ACTIVITY_SESSION = "extra_activity_session"
        const val EXTRA_ACTIVITY_RATE = "extra_activity_rate"
    }
}
