/*
 * Defines the app's light and dark Material 3 color schemes, its typography and its spacing, and
 * applies them through ZenraNexTheme. ZenraNexTheme picks a scheme from darkTheme, which defaults
 * to the system setting. It colors the host activity's status bar to match the scheme background,
 * and provides LocalDarkTheme around MaterialTheme so that descendants can read the flag.
 * accentOutline chooses its tone from the background luminance rather than from the flag, so it
 * follows whichever scheme is in effect. findActivity unwraps ContextWrapper chains to reach the
 * Activity that owns the window.
 */
package com.zenranex.app.ui.theme

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

/** Акцент тёмной темы. */
private val AccentDark = Color(0xFFB5ABFC)
/**
 * Light-theme accent, used as primary in LightColors and as the outline tone that accentOutline
 * returns on light backgrounds.
 */
private val AccentLight = Color(0xFF5B4DB0)
/** Тон обводки карточек на тёмном фоне. */
private val AccentLine = Color(0xFF9184D9)

/**
 * errorContainer equals error in this scheme and in DarkColors, so error containers render in the
 * solid error color.
 */
private val LightColors = lightColorScheme(
    primary = AccentLight,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE2DEF8),
    onPrimaryContainer = Color(0xFF241B57),
    secondary = Color(0xFF7C760F),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFEFE9A8),
    onSecondaryContainer = Color(0xFF2A2700),
    tertiary = Color(0xFFC13B69),
    onTertiary = Color.White,
    background = Color(0xFFEEF0F8),
    onBackground = Color(0xFF292B31),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF292B31),
    surfaceVariant = Color(0xFFE3E6F0),
    onSurfaceVariant = Color(0xFF595D6C),
    error = Color(0xFFC0272D),
    onError = Color.White,
    errorContainer = Color(0xFFC0272D),
    onErrorContainer = Color.White,
    outline = Color(0xFFD3D7E4),
    outlineVariant = Color(0xFFE3E6F0),
)

/**
 * Its background 0xFF161826 has a luminance well below 0.5, so accentOutline returns AccentLine
 * here; the light background 0xFFEEF0F8 lies above 0.5 and gets AccentLight.
 */
private val DarkColors = darkColorScheme(
    primary = AccentDark,
    onPrimary = Color(0xFF221C4A),
    primaryContainer = Color(0xFF2E2A46),
    onPrimaryContainer = Color(0xFFD2CEFD),
    secondary = Color(0xFFDCCB55),
    onSecondary = Color(0xFF2E2A00),
    secondaryContainer = Color(0xFF3A3714),
    onSecondaryContainer = Color(0xFFEFE9A8),
    tertiary = Color(0xFFF58AAE),
    onTertiary = Color(0xFF4C0A24),
    background = Color(0xFF161826),
    onBackground = Color(0xFFE9E9ED),
    surface = Color(0xFF232532),
    onSurface = Color(0xFFE9E9ED),
    surfaceVariant = Color(0xFF2B2E3D),
    onSurfaceVariant = Color(0xFF9397AB),
    error = Color(0xFFF2555A),
    onError = Color(0xFF20090B),
    errorContainer = Color(0xFFF2555A),
    onErrorContainer = Color(0xFF20090B),
    outline = Color(0xFF3F424D),
    outlineVariant = Color(0xFF2B2E3D),
)

/**
 * The default true applies only outside ZenraNexTheme; inside it the value always equals
 * darkTheme.
 */
val LocalDarkTheme = staticCompositionLocalOf { true }

/** Тон обводки карточек: на тёмном фоне — светлый, на светлом — тёмный. */
val ColorScheme.accentOutline: Color
    get() = if (background.luminance() < 0.5f) AccentLine else AccentLight

/**
 * headlineMedium turns on tabular figures ("tnum"), so every digit has the same width and numbers
 * keep their width when their digits change.
 */
private val AppTypography = Typography(
    headlineMedium = TextStyle(
        fontSize = 26.sp, fontWeight = FontWeight.SemiBold,
        fontFeatureSettings = "tnum", letterSpacing = (-0.7).sp,
    ),
    titleLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.5).sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium),
    titleSmall = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.2.sp),
    bodyLarge = TextStyle(fontSize = 15.sp),
    bodyMedium = TextStyle(fontSize = 13.sp),
    labelLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Medium),
    labelMedium = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Medium),
    labelSmall = TextStyle(fontSize = 12.sp),
)

/** Форма «пилюля»: концы скруглены на половину высоты. */
val PillShape = RoundedCornerShape(percent = 50)

/** Шаги отступов приложения: [xs] — между мелкими элементами, [sm] — внутренние поля. */
data class Spacing(val xs: Dp = 6.dp, val sm: Dp = 12.dp)

/**
 * Single shared instance: spacing() returns it whatever the theme, so changing the Spacing
 * defaults changes every caller.
 */
private val AppSpacing = Spacing()

/** Отступы текущей темы. */
@Composable
fun spacing(): Spacing = AppSpacing

@Composable
fun ZenraNexTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The same flag also drives the status-bar icons and LocalDarkTheme below, so all three stay
    // consistent.
    val scheme = if (darkTheme) DarkColors else LightColors
    /* Строка состояния — в цвет фона схемы. */
    val activity = LocalContext.current.findActivity()
    // SideEffect runs after each successful recomposition, so the window follows a changed
    // darkTheme only once that composition is committed.
    SideEffect {
        // When the context chain holds no Activity, findActivity returns null and the window
        // update is skipped.
        val window = activity?.window ?: return@SideEffect
        window.statusBarColor = scheme.background.toArgb()
        // Dark icons are requested on the light scheme so that they stay readable on its light
        // background.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !darkTheme
    }
    // Inside this provider LocalDarkTheme always equals darkTheme, which overrides its default of
    // true.
    CompositionLocalProvider(LocalDarkTheme provides darkTheme) {
        MaterialTheme(colorScheme = scheme, typography = AppTypography, content = content)
    }
}

/**
 * Recursive walk: an Activity returns itself, a ContextWrapper recurses into baseContext, and any
 * other Context ends the search with null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
