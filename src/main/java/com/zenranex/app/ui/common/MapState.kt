package com.zenranex.app.ui.common

import androidx.compose.ui.graphics.ImageBitmap
import com.zenranex.app.domain.activity.Tile

/** Состояние готовности подложки. */
internal sealed interface MapState {
    /** Подложки нет. */
    data object Absent : MapState

    /** Идёт скачивание. [done] из [total] тайлов уже получено. */
    data class Loading(val done: Int, val total: Int) : MapState

    /** Готова; [tiles] берётся при отрисовке. */
    data class Ready(val tiles: Map<Tile, ImageBitmap>) : MapState

    /** [missing] тайлов получить не удалось. */
    data class Failed(val missing: Int) : MapState
}
