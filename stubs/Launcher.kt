// Stands for: the phone's launcher and system, which start the app from its icon. Robolectric, as
// the host, creates ZenraNexApp and MainActivity from the launcher intent, with the stub server
// (StubServer) and the tile server (TileServer) on 127.0.0.1 in place of the real ones. It prints
// the texts of the first screen and saves a screenshot of it to target/first-screen.png.
// No demo data, no clicks. Run by name: mvn -B -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package com.zenranex.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import com.zenranex.app.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class Launcher {

    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val stub = StubServer.start()
        val tiles = TileServer().start()
        try {
            val app = ApplicationProvider.getApplicationContext<android.app.Application>()
            // What the launcher sends when the icon is tapped.
            val launch = Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val component = app.packageManager.resolveActivity(launch, 0)!!.activityInfo
            launch.setClassName(component.packageName, component.name)
            val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()

            println("== ZenraNex, first screen (${component.name}, server ${stub.baseUrl}):")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }

            val decor = activity.window.decorView
            val shot = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(shot))
            val file = File("target/first-screen.png").absoluteFile
            file.parentFile.mkdirs()
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: $file (${shot.width}x${shot.height})")
        } finally {
            tiles.stop()
            stub.stop()
        }
    }

    /** Every text and icon description on the screen, top to bottom as the tree holds them. */
    private fun texts(node: SemanticsNode): List<String> = buildList {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { add("[${it.text}]") }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { add("($it)") }
        node.children.forEach { addAll(texts(it)) }
    }
}
