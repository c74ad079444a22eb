/*
 * Calls ReportRows.of on records stamped at 0 and formats them in UTC, so the time always reads
 * "01.01.70 00:00". Each test checks the value text and the details text of the printed row.
 */
package com.zenranex.app.export

import com.zenranex.app.data.entity.HealthRecord
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.zalravik.shared.MetricType

/** How a record becomes a printed row. */
class ReportRowsTest {

    @Test
    fun pressureIsPrintedAsAPairAndThePulseKeptElsewhereIsLeftOut() {
        // value1 of 72 is the pulse, which is left out of this row; only the 120/80 pair is
        // printed.
        val record = HealthRecord(petId = 1, metric = MetricType.PULSE_BP, timestamp = 0, value1 = 72.0, value2 = 120.0, value3 = 80.0, note = "после прогулки")
        assertEquals(
            ReportRow("01.01.70 00:00", "120/80 мм рт. ст.", "после прогулки"),
            ReportRows.of(MetricType.PULSE_BP, record, ZoneOffset.UTC),
        )
    }

    @Test
    fun activityShowsItsFieldsButNotTheStoredTrack() {
        val record = HealthRecord(
            petId = 1, metric = MetricType.ACTIVITY, timestamp = 0, value1 = 30.0, value2 = 1.25, value3 = 4.0,
            textValue = "0;0,55.75000,37.62000;10,55.75040,37.62000", note = "Прогулка",
        )
        // The track in textValue is not printed. value3 of 4.0 comes out as the intensity label,
        // and the note ends the details.
        val row = ReportRows.of(MetricType.ACTIVITY, record, ZoneOffset.UTC)
        assertEquals("30 мин", row.value)
        assertEquals("Расстояние: 1,25 км · Интенсивность: Активно · Прогулка", row.details)
    }
}
