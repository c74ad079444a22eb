/*
 * Tests the update offer. With the stub server advertising release 112, the pet list shows a
 * notice whose download button opens the release path on the server's base URL. Dismissing the
 * notice hides it, and a new Updates over the same prefs offers nothing. The second test calls
 * UpdateOffer.decide with a release, the installed version 111 and a third number.
 */
package com.zenranex.app.account

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenranex.app.Graph
import com.zenranex.app.data.net.UpdateOffer
import com.zenranex.app.data.net.Updates
import com.zenranex.app.data.prefs.AppPrefs
import com.zenranex.stubs.StubRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.zalravik.protocol.AppRelease

/** J32: a newer release is offered on the pet list, downloaded in the browser, dismissed. */
@RunWith(AndroidJUnit4::class)
class UpdateNoticeTest {
    @get:Rule val stub = StubRule()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun aNewerReleaseIsOfferedAndStaysDismissed() {
        stub.server.release = AppRelease(112, "/download/zenranex-112.apk")
        withMainActivity {
            compose.waitForText("Вышла новая версия приложения")
            compose.onNodeWithText("Скачать").performClick()
            // The download URL is the server's base URL with the release path appended.
            assertEquals(stub.server.baseUrl + "/download/zenranex-112.apk", startedViews().last().dataString)

            compose.onNodeWithText("Не сейчас").performClick()
            compose.onNodeWithText("Вышла новая версия приложения").assertDoesNotExist()
        }
        // After a restart (a new Updates over the same settings) nothing is offered.
        assertNull(Updates(Graph.api, AppPrefs(app), 111).offer.value)
    }

    @Test
    fun onlyANewerReleaseNotDismissedIsOffered() {
        val next = AppRelease(112, "/a.apk")
        assertNull(UpdateOffer.decide(null, 111, 0))
        assertNull(UpdateOffer.decide(AppRelease(111, "/a.apk"), 111, 0))
        // With 112 as the third argument nothing is offered, while 0 and 111 give the offer.
        assertNull(UpdateOffer.decide(next, 111, 112))
        assertEquals(next, UpdateOffer.decide(next, 111, 0))
        assertEquals(next, UpdateOffer.decide(next, 111, 111))
    }
}
