/*
 * Renders the panel shown once a PDF exists: a title, an optional note that a copy went to
 * Downloads, and two buttons that pass the PDF's content uri to other apps. The state is read
 * during composition, so the note follows savedToDownloads, while the uri and context are fixed
 * when the object is built. Sharing sends an ACTION_SEND intent with the uri as the stream extra,
 * and opening sends ACTION_VIEW with the uri as the data.
 */
package com.zenranex.app.ui.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PdfReadyContent(
    private val state: State<ExportState>,
    private val uri: Uri,
    private val context: Context,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        // wrapped by Card

        Column(
            modifier = Modifier.padding(all = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every text in the panel uses the onPrimaryContainer colour, so the title and note
            // match each other.
            Text(
                text = "PDF готов",
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
            )
            // The note is added only when savedToDownloads is true; when it is false, the spacer
            // follows the title directly.
            if (state.value.savedToDownloads) {
                Text(
                    text = "Копия сохранена в папку «Загрузки»",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
            Spacer(
                modifier = Modifier.height(height = 12.dp),
            )
            // The two actions sit side by side, 8dp apart, with the filled share button first.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Without FLAG_GRANT_READ_URI_PERMISSION the receiving app cannot
                // read the content uri. The chooser asks for a target on every tap.
                Button(
                    onClick = {
                        val send = Intent("android.intent.action.SEND")
                        send.type = "application/pdf"
                        send.putExtra("android.intent.extra.STREAM", uri)
                        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        context.startActivity(
                            Intent.createChooser(
                                send,
                                "Отправить выписку",
                            ),
                        )
                    },
                    content = { Text("Поделиться") },
                )
                // ACTION_VIEW takes the uri together with the PDF MIME type as its data.
                // runCatching drops any exception from startActivity, such as
                // ActivityNotFoundException when no PDF viewer is installed, so the tap then does
                // nothing instead of crashing.
                OutlinedButton(
                    onClick = {
                        val view = Intent("android.intent.action.VIEW")
                        view.setDataAndType(uri, "application/pdf")
                        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        runCatching { context.startActivity(view) }
                    },
                    content = { Text("Открыть") },
                )
            }
        }
    }
}
