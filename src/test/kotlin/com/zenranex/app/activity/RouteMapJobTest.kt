/*
 * Starts a walk through ActivityRecorder and the tracking service, feeds location updates, opens
 * the session screen from the ongoing notification and loads map tiles from a local TileServer.
 * The activity's decor view is drawn into a bitmap in native graphics mode, and pixels of the
 * placeholder tile colour and of the track colour are counted. Updates inside the first tile grid
 * keep the map, while one outside it widens the grid and fetches only the new tiles. Cancelling
 * ends the session and saves no record. The TileServer is stopped in finally, even when an
 * assertion fails.
 */
package com.zenranex.app.activity

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.data.entity.Pet
import com.zenranex.app.domain.activity.ActivityKind
import com.zenranex.app.domain.activity.ActivityRecorder
import com.zenranex.app.domain.activity.TileMath
import com.zenranex.app.service.ActivityTrackingService
import com.zenranex.app.start.waitFor
import com.zenranex.app.start.waitForText
import com.zenranex.stubs.TileServer
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.zalravik.shared.MetricType
import ru.zalravik.shared.Species

/** J26: the walk's route card fetches map tiles (from the stand-in) and draws the track over them. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class RouteMapJobTest {

    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun routeCardDrawsTheTrackOverDownloadedTilesAndCancelSavesNothing() {
        val tiles = TileServer().start()
        try {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            val petId = runBlocking(Dispatchers.IO) { Graph.repository.createPet(Pet(name = "Барсик")) }
            ActivityRecorder.start(app, listOf(petId), ActivityKind.WALK, "Барсик", Species.DOG)
            // The service is built from the intent ActivityRecorder started, and create plus
            // startCommand start it.
            Robolectric.buildService(ActivityTrackingService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            val locations = shadowOf(app.getSystemService(LocationManager::class.java)!!)
            // Each location is followed by 10 s of main-looper time, so the service takes it in
            // before the next one.
            fun fix(lat: Double, lon: Double, at: Long) {
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat
                    longitude = lon
                    accuracy = 5f
                    time = at
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
            }
            // Seven points step 0.0004° north and 0.0003° east, stamped from 1_000 to 61_000 ms,
            // spanning latitude 55.75 to 55.7524 and longitude 37.62 to 37.6218.
            for (i in 0..6) fix(55.75 + i * 0.0004, 37.62 + i * 0.0003, 1_000L + i * 10_000)

            // The ongoing notification's tap opens the session screen.
            val activity = app.openFromOngoingNotification().get()
            compose.waitForText("Загрузить карту", timeoutMs = 30_000)
            compose.onNodeWithText("Загрузить карту").performScrollTo().performClick()
            // The wait also ends on the partial-failure message, so a failed load shows up at once
            // instead of after the timeout; the next line then requires the attribution.
            compose.waitFor("map", timeoutMs = 30_000) { listOf("© OpenStreetMap contributors", "Часть карты не загрузилась (3). Дорожка показана без подложки.").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
            compose.waitForText("© OpenStreetMap contributors")
            assertTrue(tiles.served.isNotEmpty())

            // The picture: placeholder tiles with the track's colour over them.
            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            // Over 5_000 pixels of the placeholder colour show the tiles were drawn. Over 50
            // pixels of the activity colour show the track was drawn on top.
            assertTrue(pixels.count { it == TileServer.PLACEHOLDER } > 5_000)
            assertTrue(pixels.count { it == MetricType.ACTIVITY.colorLightArgb.toInt() } > 50)

            // Five more fixes inside the same tiles keep the map.
            val grid = TileMath.gridFor(Graph.activitySessions.current!!.points)!!
            for (i in 5 downTo 1) {
                // For i from 5 to 1 this gives latitudes 55.7521 to 55.7505 and longitudes 37.6215
                // to 37.6203, all inside the first span, so the grid must not change.
                fix(55.7501 + i * 0.0004, 37.62 + i * 0.0003, 71_000L + (5 - i) * 10_000)
                compose.waitForIdle()
                compose.onNodeWithText("© OpenStreetMap contributors").assertExists()
            }
            assertEquals(grid, TileMath.gridFor(Graph.activitySessions.current!!.points))
            // A fix beyond them asks for the new grid, and only its new tiles are fetched.
            fix(55.7555, 37.62, 231_000L)
            val wider = TileMath.gridFor(Graph.activitySessions.current!!.points)!!
            compose.waitForText("Загрузит ${wider.count} фрагментов карты и сохранит их на телефоне.")
            compose.onNodeWithText("Загрузить карту").performScrollTo().performClick()
            compose.waitForText("© OpenStreetMap contributors", timeoutMs = 30_000)
            // The served count equals the distinct tiles of both grids, so the second load fetched
            // only tiles the first grid lacked.
            assertEquals((grid.tiles + wider.tiles).toSet().size, tiles.served.size)

            // Cancel saves nothing, ends the session and leaves the pet list in view.
            compose.onNodeWithText("Отменить без сохранения").performClick()
            compose.waitForText("Мурметрика", timeoutMs = 30_000)
            assertNull(Graph.activitySessions.current)
            // A range from 1970 to tomorrow covers every date, so an empty list means no record
            // was saved.
            val counts = runBlocking(Dispatchers.IO) { Graph.repository.metricCountsInRange(petId, LocalDate.of(1970, 1, 1), LocalDate.now().plusDays(1)) }
            assertEquals(emptyList<Any>(), counts)
        } finally {
            tiles.stop()
        }
    }
}
