package com.zenranex.app.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.zenranex.app.Graph
import com.zenranex.app.notify.AlarmReadiness
import com.zenranex.app.notify.AlarmRequirement

/**
 * UI state for an alarm warning: the warning [level] and the alarm requirements that are
 * [missing] on the device.
 */
data class AlarmWarning(
    /** null = nothing to warn about. */
    val level: AlarmWarningLevel?,
    val missing: List<AlarmRequirement>,
    /** true once a check has run. */
    val checked: Boolean = false,
) {
    /**
     * Depends only on level. A non-empty missing list with a null level stays hidden.
     */
    val visible: Boolean get() = level != null
}

/**
 * Предупреждение о будильниках для экрана: проверяется при каждом возвращении экрана на передний
 * план (пользователь мог выдать разрешения в настройках). Пока проверки не было — без уровня.
 */
@Composable
fun rememberAlarmWarning(): AlarmWarning {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var warning by remember { mutableStateOf(AlarmWarning(null, emptyList())) }
    LaunchedEffect(lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            warning = checkAlarmWarning(context)
        }
    }
    return warning
}

/**
 * Чего не хватает телефону ([AlarmReadiness.check]) и насколько это важно: предупреждать есть о чём
 * только при лекарствах в приёме; среди них критичные — [AlarmWarningLevel.CRITICAL].
 */
private suspend fun checkAlarmWarning(context: Context): AlarmWarning {
    val missing = AlarmReadiness.check(context).missing
    val (active, critical) = Graph.repository.activeMedicationCounts()
    val level = when {
        missing.isEmpty() || active == 0 -> null
        critical > 0 -> AlarmWarningLevel.CRITICAL
        else -> AlarmWarningLevel.REGULAR
    }
    return AlarmWarning(level, missing, checked = true)
}
