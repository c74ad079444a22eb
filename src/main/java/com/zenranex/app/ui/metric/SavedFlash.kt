/*
 * Shows a pill-shaped confirmation that fades in and out with a boolean flag, holding a hand-drawn
 * tick beside a localized label. SavedFlash wraps a themed Surface in AnimatedVisibility and
 * centers the icon and text in a Row. The private Checkmark draws its ring and tick on a Canvas,
 * with every size taken as a fraction of the smaller side of the space its modifier gives it.
 */
package com.zenranex.app.ui.metric

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zenranex.app.R
import com.zenranex.app.ui.theme.PillShape
import com.zenranex.app.ui.theme.spacing

/**
 * «Сохранено» — короткий подтверждающий флеш после успешного сохранения
 * измерения.
 *
 * [visible] управляет появлением; само скрытие — задача вызывающего экрана,
 * а не этой функции.
 *
 * Кастомная иконка-галочка (окружность + отметка), а не material-иконка.
 */
@Composable
fun SavedFlash(visible: Boolean) {
    // Only opacity animates. When visible turns false the content stays composed until the
    // fade-out ends, then leaves the layout.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // contentColor lets the Text inherit onSecondaryContainer without setting a color itself.
        Surface(
            shape = PillShape,
            color = MaterialTheme.colorScheme.secondaryContainer,
            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
        ) {
            Row(
                horizontalArrangement =
                    Arrangement.spacedBy(
                        spacing().xs,
                        Alignment.CenterHorizontally,
                    ),
                verticalAlignment = Alignment.CenterVertically,
                modifier =
                    Modifier.padding(
                        horizontal = spacing().sm,
                        vertical = spacing().xs,
                    ),
            ) {
                // The color is passed explicitly because Canvas drawing does not read the content
                // color that the Surface provides.
                Checkmark(
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    modifier = Modifier.size(18.dp),
                )
                Text(stringResource(R.string.metric_screen_saved_flash))
            }
        }
    }
}

@Composable
private fun Checkmark(
    color: Color,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier = modifier) {
        // All geometry scales from the smaller side, so at 18.dp the stroke is about 1.6.dp wide.
        val s = size.minDimension
        val stroke = s * 0.09f

        // The radius is reduced by half the stroke so the ring's outer edge stays inside the
        // bounds. For s = 18 px, the radius is 9 − 0.81 = 8.19.
        drawCircle(color = color, radius = s / 2f - stroke / 2f, style = Stroke(width = stroke))

        val mark =
            Path().apply {
                // The tick goes from the left point down to the lower vertex and up to the right
                // tip. For s = 18 px the points are (5.22, 9.36), (7.92, 12.24) and (12.96, 6.3).
                moveTo(s * 0.29f, s * 0.52f)
                lineTo(s * 0.44f, s * 0.68f)
                lineTo(s * 0.72f, s * 0.35f)
            }
        // The path is open, so only its two segments are stroked. The round cap and join soften
        // the ends and the corner.
        drawPath(
            path = mark,
            color = color,
            style =
                Stroke(
                    width = stroke,
                    cap = StrokeCap.Round,
                    join = StrokeJoin.Round,
                ),
        )
    }
}
