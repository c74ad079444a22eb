/*
 * Shows a medication alarm as a full-screen activity over the lock screen, or a separate test
 * screen when the test extra is set. onCreate reads the dose slot from the launching intent, then
 * sets one of two Compose contents whose buttons call back into the activity. Every button path
 * ends in finish(): confirming, snoozing or skipping goes through finishAlarm, which stops
 * AlarmPlayer, clears the slot's notification and, only on confirm, broadcasts a taken event to
 * MedicationAlarmReceiver. onDestroy stops the player again, so sound also ends when the screen is
 * closed some other way. The companion builds the intents whose extras onCreate reads back.
 */
package com.zenranex.app.ui.alarm

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zenranex.app.MainActivity
import com.zenranex.app.notify.AlarmPlayer
import com.zenranex.app.notify.MedicationAlarmReceiver
import com.zenranex.app.notify.MedicationAlarms
import com.zenranex.app.notify.MedicationNotifications
import com.zenranex.app.ui.common.PetAvatar
import com.zenranex.app.ui.doses.DoseConfirmViewModel
import com.zenranex.app.ui.doses.PetDoses
import com.zenranex.app.ui.theme.ZenraNexTheme
import ru.zalravik.shared.DoseSlot

/**
 * Полноэкранный будильник: показывается над блокировкой, пробуждает экран
 * и держит его включённым.
 */
class AlarmActivity : ComponentActivity() {

    /**
     * Null for the test alarm, when the slot extra is missing, or when its name matches no
     * DoseSlot constant. Snoozing, dismissing and confirming are skipped in that case.
     */
    private var slot: DoseSlot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before either branch, so the test screen and the real alarm both wake the device
        // and show over the keyguard.
        showOverLockScreen()
        // runCatching turns the exception valueOf throws for an unknown name into null. A stale or
        // misspelled slot name therefore opens the alarm without a slot instead of crashing.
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
            // Returning here keeps the regular alarm content from being set over the test screen.
            return
        }

        setContent {
            ZenraNexTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AlarmContent(
                        slot,
                        { finishAlarm(confirmAll = true) },
                        {
                            // Schedules a repeat for this slot first. finishAlarm(false) then
                            // stops the sound and dismisses the notification without reporting the
                            // dose as taken.
                            slot?.let { MedicationAlarms.snooze(this, it) }
                            finishAlarm(confirmAll = false)
                        },
                        {
                            // CLEAR_TOP reuses a running MainActivity if it is already in the
                            // task. The slot name is passed under "extra_dose_slot", or null when
                            // there is no slot.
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
        // The activity-level setters exist from API 27. Older versions get the same behaviour
        // through the deprecated window flags.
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
        // Applied on every API level, so the screen stays lit for as long as this window is
        // showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    /**
     * Shared end path for all three alarm buttons. The sound stops even when slot is null, but the
     * notification and the taken broadcast need a slot.
     */
    private fun finishAlarm(confirmAll: Boolean) {
        AlarmPlayer.stop()
        slot?.let { s ->
            MedicationNotifications.dismiss(this, s)
            if (confirmAll) {
                // Подтверждаем приём для слота этого будильника.
                sendBroadcast(
                    Intent(this, MedicationAlarmReceiver::class.java).apply {
                        // The broadcast is explicit because it names the receiver class. The slot
                        // is sent by its enum name under the key "slot".
                        action = "com.zenranex.app.MEDICATION_TAKEN"
                        putExtra("slot", s.name)
                    },
                )
            }
        }
        finish()
    }

    override fun onDestroy() {
        // Covers exits that skip finishAlarm, such as the back button or the system destroying the
        // activity.
        AlarmPlayer.stop()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SLOT = "alarm_slot"
        const val EXTRA_TEST = "alarm_test"

        /** Интент тестового будильника: без слота приёма. */
        fun testIntent(context: Context): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                // NEW_TASK together with CLEAR_TASK clears any task that already holds this
                // activity, so a new alarm starts on a fresh screen rather than stacking.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(EXTRA_TEST, true)
            }

        /**
         * Builds the real alarm intent. onCreate reads the slot's name back with DoseSlot.valueOf.
         */
        fun intent(context: Context, slot: DoseSlot): Intent =
            Intent(context, AlarmActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra(EXTRA_SLOT, slot.name)
            }
    }
}

/**
 * Renders the title, the doses due for the slot, and three actions: confirm all, postpone, and
 * skip, which opens the app. The model key is "alarm_" plus the slot name, or "alarm_all" without
 * a slot, so different slots never share a cached model in the same store.
 */
@Composable
private fun AlarmContent(
    slot: DoseSlot?,
    onConfirm: () -> Unit,
    onPostpone: () -> Unit,
    onSkip: () -> Unit,
    // One view model per slot, keyed by the slot name.
    model: DoseConfirmViewModel = viewModel(
        key = "alarm_${slot?.name ?: "all"}",
        factory = DoseConfirmViewModel.factory(slot),
    ),
) {
    val state by model.state.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Пора дать лекарство",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.error,
        )
        if (slot != null) {
            Text(
                text = slot.title,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // weight(1f) gives the list all the height left over, which keeps the buttons pinned to
        // the bottom. Scrolling handles lists longer than the screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp),
        ) {
            state.pets.forEach { doses ->
                AlarmPetBlock(doses)
            }
            // Shown together with the (possibly empty) pet list. When nothing is due the user sees
            // this line, and the buttons still work.
            if (state.isEmpty) {
                Text(
                    text = "Назначений на это время не осталось.",
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            Button(
                onClick = onConfirm,
                modifier = Modifier.fillMaxWidth().height(64.dp),
            ) { Text("Всё дал", style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = onPostpone,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Отложить на 15 минут", style = MaterialTheme.typography.titleLarge) }
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
                Text(
                    "Пропущено, без звука",
                    style = MaterialTheme.typography.titleLarge,
                    color = Color.Gray,
                )
            }
        }
    }
}

@Composable
private fun AlarmPetBlock(doses: PetDoses) {
    Column(modifier = Modifier.padding(bottom = 20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PetAvatar(pet = doses.pet, size = 56.dp)
            Spacer(Modifier.size(12.dp))
            Text(
                text = doses.pet.name,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(8.dp))
        doses.items.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                // The name takes the remaining width and wraps, so a long name never pushes the
                // dose text off the right edge.
                Text(
                    item.dose.medication.name,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    item.dose.medication.doseText,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End,
                )
            }
        }
    }
}

/**
 * Used only by the test intent. Its single button stops the sound, dismisses the test notification
 * and finishes, through the callback passed from onCreate.
 */
@Composable
private fun TestAlarmContent(onClick: () -> Unit) {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Text(
            text = "Проверка будильника",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary,
        )
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(top = 20.dp)) {
            Text(
                text = "Будильник работает. Если вы видите это окно и слышите звук, " +
                    "напоминание о критичном лекарстве придёт так же — со звуком и поверх заблокированного экрана.",
                style = MaterialTheme.typography.bodyLarge,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "Это проверка: в дневник ничего не записано, расписание напоминаний не изменилось.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            Button(onClick = onClick, modifier = Modifier.fillMaxWidth().height(64.dp)) {
                Text("Закрыть", style = MaterialTheme.typography.titleLarge)
            }
        }
    }
}
