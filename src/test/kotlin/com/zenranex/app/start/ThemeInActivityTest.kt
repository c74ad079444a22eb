package com.zenranex.app.start

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.zenranex.app.ui.theme.ZenraNexTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ThemeInActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun appThemeComposesInAnActivity() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ZenraNexTheme { Text("ZenraNex") } }
        compose.onNodeWithText("ZenraNex").assertIsDisplayed()
    }
}
