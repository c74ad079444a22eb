/*
 * Runs the PDF report from the dashboard's drawer in a real MainActivity and checks the written
 * file with the pdftotext and pdftoppm command-line tools. pdftotext shows the words in the file.
 * pdftoppm renders pages whose pixel colours show that the charts were drawn. Native graphics mode
 * gives real drawing, so the rendered pages carry actual pixels. The seeded pet has four weights,
 * one vaccination and one finished course, spread so that the starting period and the "Полгода"
 * preset count the weights differently. A second test drives ExportViewModel without the UI and
 * checks that a reversed period leaves nothing to export.
 */
package com.zenranex.app.export

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.MainActivity
import com.zenranex.app.data.entity.HealthRecord
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.data.entity.Treatment
import com.zenranex.app.start.waitFor
import com.zenranex.app.start.waitForDescription
import com.zenranex.app.start.waitForText
import com.zenranex.app.ui.export.ExportViewModel
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.TreatmentType
import ru.zalravik.shared.chart.MedTimeline

/** J27: the PDF report of a period, from the dashboard's drawer. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportJobTest {

    /**
     * An empty rule, because the test starts the activity itself with a pet id extra.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val today = LocalDate.now()

    /**
     * FileProvider caches its roots per authority in a static map, which outlives the test's
     * files dir under Robolectric (on a phone the dir never changes).
     */
    @Before
    fun forgetFileProviderRoots() {
        (ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache")).clear()
    }

    /**
     * Returns the new pet's id. Weights stand 5 months, 20, 10 and 2 days back. The starting
     * period counts three of them, so the 5-month one lies outside it until "Полгода" is chosen.
     */
    private fun seedPet(): Long = runBlocking(Dispatchers.IO) {
        val repo = Graph.repository
        val petId = repo.createPet(Pet(name = "Барсик"))
        listOf(today.minusMonths(5) to 3.9, today.minusDays(20) to 4.1, today.minusDays(10) to 4.25, today.minusDays(2) to 4.4).forEach { (day, kg) ->
            val at = day.atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            repo.saveRecord(HealthRecord(petId = petId, metric = MetricType.WEIGHT, timestamp = at, value1 = kg))
        }
        repo.saveTreatment(Treatment(petId = petId, type = TreatmentType.VACCINATION, date = today.minusDays(15), product = "Нобивак"))
        // A course from 12 to 3 days back; its start date is looked for in the text check below.
        repo.saveMedication(Medication(petId = petId, name = "Преднизолон", startDate = today.minusDays(12), endDate = today.minusDays(3)))
        petId
    }

    private fun generate(): File {
        compose.onNodeWithText("Сформировать PDF").performScrollTo().performClick()
        compose.waitForText("PDF готов", timeoutMs = 30_000)
        // single() requires exactly one PDF in the reports folder each time this returns.
        return File(app.filesDir, "reports").listFiles()!!.single { it.extension == "pdf" }
    }

    private fun run(vararg command: String): String {
        // Merges stderr into the output, so a failing tool's message becomes the assertion text.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        // A non-zero exit fails the test and prints the tool's output.
        assertEquals(out, 0, process.exitValue())
        return out
    }

    /** Pixels of the rendered pages close to [argb]. */
    private fun countColour(pages: List<File>, argb: Long): Int = pages.sumOf { png ->
        val image = ImageIO.read(png)
        var n = 0
        for (x in 0 until image.width) for (y in 0 until image.height) {
            val p = image.getRGB(x, y)
            if ((0..2).all { s -> kotlin.math.abs((p shr (8 * s) and 0xFF) - (argb.toInt() shr (8 * s) and 0xFF)) <= 12 }) n++
        }
        n
    }

    @Test
    fun reportOfThePeriodIsAPdfWithTheChosenSections() {
        val petId = seedPet()
        // EXTRA_PET_ID starts the app on that pet's dashboard, which is why the menu icon is
        // awaited next.
        val activity = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_PET_ID, petId),
        ).setup().get()
        compose.waitForDescription("Меню", timeoutMs = 30_000)
        compose.onNodeWithContentDescription("Меню").performClick()
        compose.onNodeWithText("Отчёт в PDF").performClick()
        // Each section label carries the number of its items in the period, here three weights.
        compose.waitForText("Вес (3)", timeoutMs = 30_000)
        compose.onNodeWithText("Вакцинация и обработки (1)").assertExists()
        compose.onNodeWithText("Лекарства и курсы лечения (1)").assertExists()

        // The four presets stand side by side; "Год" goes a year back, "Полгода" takes in the
        // weight of five months ago.
        val presets = listOf("Месяц", "3 месяца", "Полгода", "Год").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot }
        // Every preset has a width, and its centre lies within the first preset's vertical bounds,
        // so all sit in one row. Each one ends before the next begins.
        assertTrue(presets.toString(), presets.all { it.width > 0f && it.center.y in presets[0].top..presets[0].bottom } && presets.zipWithNext().all { (a, b) -> a.right <= b.left })
        compose.onNodeWithText("Год").performClick()
        // The chosen start date appears as dd.MM.yyyy, one year before today.
        compose.waitForText(today.minusYears(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")))
        compose.onNodeWithText("Полгода").performClick()
        compose.waitForText("Вес (4)", timeoutMs = 30_000)

        val pdf = generate()
        // -layout keeps columns apart with spaces, which the regex on the course's row depends on.
        val text = run("pdftotext", "-layout", pdf.path, "-")
        // "3,90 кг" is the 5-month weight, present only because "Полгода" was chosen.
        listOf("Барсик", "Вес", "3,90 кг", "4,25 кг", "Вакцинация", "Нобивак", "Преднизолон").forEach { assertTrue(it, it in text) }
        // The course's period stays in its column, apart from the name.
        val start = today.minusDays(12).format(DateTimeFormatter.ofPattern("dd.MM.yy"))
        assertTrue(text, Regex("${Regex.escape(start)} —\\s+Преднизолон").containsMatchIn(text))
        val dir = File(app.cacheDir, "pages").apply { mkdirs() }
        // Renders at 144 dpi into PNG files named after "page"; sorting puts them in file-name
        // order.
        run("pdftoppm", "-r", "144", "-png", pdf.path, File(dir, "page").path)
        val pages = dir.listFiles()!!.sorted()
        assertTrue(pages.isNotEmpty())
        // The weight chart must leave over 30 pixels in the weight metric's colour, and the
        // timeline over 100 in its first palette colour.
        assertTrue("weight chart", countColour(pages, MetricType.WEIGHT.colorArgb) > 30)
        assertTrue("medication timeline", countColour(pages, MedTimeline.PALETTE[0]) > 100)

        // Share and open hand the file's content Uri on.
        val started = shadowOf(activity)
        compose.onNodeWithText("Поделиться").performScrollTo().performClick()
        // Skips started intents until the chooser, which wraps the actual send intent.
        val chooser = generateSequence { started.nextStartedActivity }.first { it.action == Intent.ACTION_CHOOSER }
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertTrue(uri.path!!.endsWith(pdf.name))
        compose.onNodeWithText("Открыть").performScrollTo().performClick()
        // "Открыть" starts an intent whose data is the same content Uri.
        assertEquals(uri, started.nextStartedActivity.data)

        // Without the treatments section the vaccination is left out.
        compose.onNodeWithText("Вакцинация и обработки (1)").performScrollTo().performClick()
        // Plain text without -layout, since only the presence of words is checked.
        val second = run("pdftotext", generate().path, "-")
        assertFalse("Нобивак" in second)
        assertTrue("Преднизолон" in second)
    }

    @Test
    fun reversedPeriodOffersNothingToExport() {
        val petId = seedPet()
        val model = ExportViewModel(petId)
        // Waits until the model's first scan of the pet's data has finished before reading its
        // state.
        compose.waitFor("scan") { !model.state.value.scanning }
        assertTrue(model.state.value.canExport)
        // A start one day after today reverses the period, which leaves no sections and so nothing
        // to export.
        model.setFrom(today.plusDays(1))
        compose.waitForIdle()
        assertEquals(emptyList<Any>(), model.state.value.sections)
        assertFalse(model.state.value.canExport)
    }
}
