package com.zenranex.app.ui.metric

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zenranex.app.data.entity.HealthRecord

import kotlinx.coroutines.CoroutineScope

import ru.zalravik.shared.MetricDisplay
import ru.zalravik.shared.MetricFaces
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.QuickEntry
import ru.zalravik.shared.Species

/**
 * Тело экрана метрики в порядке: ввод -> события -> тренд -> сводка -> список записей.
 * Все секции вложены в общий LazyColumn как итемы, поэтому их нельзя делать
 * вертикально скроллящимися внутри.
 */
@Composable
fun MetricScreenBody(
    metric: MetricType,
    viewModel: MetricViewModel,
    state: State<MetricScreenState>,
    scope: CoroutineScope,
    savedFlash: MutableState<Boolean>,
    counterOpen: MutableState<Boolean>,
    petSpecies: MutableState<Species?>,
    petIsOwn: MutableState<Boolean>,
    editing: MutableState<HealthRecord?>,
    sheetOpen: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    padding: PaddingValues,
) {
    // The Box lets SavedFlash, drawn after the list, sit on top of it instead of scrolling with
    // it.
    Box(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        // Horizontal padding is set once here rather than in each section, and the 96dp bottom
        // padding leaves empty space after the last item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 96.dp),
        ) {
            // 1. Быстрая запись - сразу вверху, если метрика её поддерживает.
            if (QuickEntry.supports(metric)) {
                item { QuickEntrySection(metric, viewModel, savedFlash) }
            }

            // 2. Дыхание: переход к отдельному счетчику.
            if (metric == MetricType.RESPIRATORY_RATE) {
                item { RespiratoryCounterSection(counterOpen) }
            }

            // 3. Лица состояния, если они заданы для метрики.
            MetricFaces.forMetric(metric)?.let { faces ->
                item { MetricFaceList(faces, metric, viewModel, state) }
            }

            // 4. События - только для метрик, отображаемых как события.
            if (metric.display == MetricDisplay.EVENTS) {
                item { MetricEventsSection(metric, viewModel, petSpecies, state) }
            }

            // 5. Тренд - только для метрик, отображаемых как тренд.
            if (metric.display == MetricDisplay.TREND) {
                // Item order here is on-screen order: chart, then period picker, then details and
                // footer.
                item { TrendChartSection(viewModel, state, petSpecies) }
                // Выбор периода - под графиком.
                item { TrendRangeSection(viewModel, state) }

                // Детали тренда.
                item { TrendDetailsSection(viewModel, state, metric, petSpecies) }
                item { TrendFooterSection(metric, state) }
            }

            // 6. Сводка.
            item { SummarySection(state) }

            // Пустое состояние: пояснение вместо пустого экрана.
            if (state.value.records.isEmpty()) {
                // This hint comes before the records list, and an empty list adds no rows, so only
                // the hint shows.
                item { EmptyRecordsSection(metric, state) }
            }

            // 7. Записи метрики с ключом по id.
            val records = state.value.records
            // Keys come from record ids, so a row keeps its remembered state when records are
            // added or removed above it. Two records with the same id would make LazyColumn throw.
            items(
                records,
                key = { it.id },
            ) { record ->
                RecordItem(
                    record = record,
                    viewModel = viewModel,
                    scope = scope,
                    petSpecies = petSpecies,
                    petIsOwn = petIsOwn,
                    editing = editing,
                    sheetOpen = sheetOpen,
                    snackbarHostState = snackbarHostState
                )
            }
        }

        // Подтверждающая плашка ("сохранено").
        SavedFlash(savedFlash.value)
    }
}
