package com.zenranex.app.ui.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.zenranex.app.MainActivity
import com.zenranex.app.notify.AlarmPlayer
import com.zenranex.app.notify.MedicationAlarmReceiver
import com.zenranex.app.notify.MedicationAlarms
import com.zenranex.app.notify.MedicationNotifications
import com.zenranex.app.ui.theme.ZenraNexTheme
import ru.zalravik.shared.DoseSlot

/**
 * Полноэкранный будильник: показывается над блокировкой, пробуждает экран
 * и держит его включённым.
 */
class AlarmActivity : ComponentActivity() {

    private var slot: DoseSlot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        // An unknown or missing slot name gives null instead of crashing, since valueOf throws on
        // names it doesn't know.
        slot = intent?.getStringExtra(EXTRA_SLOT)?.let { runCatching { DoseSlot.valueOf(it) }.getOrNull() }

        // Тестовый будильник: отдельный экран без слота приёма.
        if (intent?.getBooleanExtra(EXTRA_TEST, false) == true) {
            setContent {
                ZenraNexTheme {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        TestAlarmContent({
                            AlarmPlayer.stop()
                            MedicationNotifications.dismissTest(this)
                            finish()
                        })
                    }
                }
            }
            return
        }

        setContent {
            ZenraNexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AlarmContent(
                        slot,
                        { finishAlarm(confirmAll = true) },
                        {
                            // Without a slot nothing is snoozed, but the alarm still stops and
                            // closes.
                            slot?.let { MedicationAlarms.snooze(this, it) }
                            finishAlarm(confirmAll = false)
                        },
                        {
                            val open = Intent(this, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                putExtra("extra_dose_slot", slot?.name)
                            }
                            startActivity(open)
                            finishAlarm(confirmAll = false)
                        },
                    )
                }
            }
        }
    }

    private fun showOverLockScreen() {
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions need the
        // deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // There is no activity-level replacement for this flag, so it is added on every version.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun finishAlarm(confirmAll: Boolean) {
        AlarmPlayer.stop()
        slot?.let { s ->
            MedicationNotifications.dismiss(this, s)
            // Only confirm sends the taken broadcast; snooze and open just dismiss the
            // notification.
            if (confirmAll) {
                // Подтверждаем приём для слота этого будильника.
                sendBroadcast(
                    Intent(this, MedicationAlarmReceiver::class.java).apply {
                        action = "com.zenranex.app.MEDICATION_TAKEN"
                        // The receiver gets the slot as its enum name, so this must stay
                        // DoseSlot.name.
                        putExtra("slot", s.name)
                    },
                )
            }
        }
        finish()
    }

    override fun onDestroy() {
        // Stopping here also silences the alarm when the screen closes without a button, such as
        // back or a system finish. On button paths stop runs twice, so it has to tolerate repeated
        // calls.
        AlarmPlayer.stop()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SLOT = "alarm_slot"
        const val EXTRA_TEST = "alarm_test"

        /** Интент тестового будильника: без слота приёма. */
        fun testIntent(context: Context): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                // With NEW_TASK, CLEAR_TASK clears any existing task first, so a new alarm
                // replaces an older alarm screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(EXTRA_TEST, true)
            }

        fun intent(context: Context, slot: DoseSlot): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(EXTRA_SLOT, slot.name)
            }
    }
}
