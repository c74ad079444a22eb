package com.zenranex.app.ui.common

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zenranex.app.data.InternalFiles
import java.io.File

/**
 * Файл во внутреннем хранилище приложения, запомненный в композиции;
 * пересчитывается при смене [name]; null, если файла нет.
 */
@Composable
fun rememberInternalFile(name: String?): File? {
    val context = LocalContext.current
    // Keyed only on name, so a different context from LocalContext does not recompute the File.
    return remember(name) { InternalFiles.resolve(context, name) }
}
