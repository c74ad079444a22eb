/*
 * Holds the feedback thread screen state in one StateFlow and changes it only through
 * copy-updates. refresh loads the thread, attach prepares a picked file, send uploads that file
 * and then posts the text, and download fetches a reply's file. Each network or file step runs in
 * viewModelScope and reports either Ok or Failed. Every failure lands in the single error field,
 * which dismissError clears.
 */
package com.zenranex.app.ui.feedback

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenranex.app.Graph
import com.zenranex.app.data.net.FeedbackAttachments
import com.zenranex.app.data.net.FeedbackClient
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.zalravik.protocol.FeedbackFileView
import ru.zalravik.shared.Feedback

/**
 * Лента обратной связи с сервером: подгрузка, отправка файла и текста
 * и тихое обновление открытой ленты.
 */
class FeedbackViewModel(private val client: FeedbackClient = Graph.feedback) : ViewModel() {
    /**
     * signedIn is read from the client once here; refresh reads it again on each call.
     */
    private val _state = MutableStateFlow(FeedbackState(signedIn = client.signedIn))
    val state: StateFlow<FeedbackState> = _state.asStateFlow()

    /**
     * Подгружает ленту. [quiet] — молчаливое обновление поверх открытой
     * ленты: ошибки не всплывают, уже видимые сообщения не пропадают.
     */
    fun refresh(quiet: Boolean = true) {
        // When signed out, no request is made, and loading is cleared so the screen does not wait
        // on a load that never starts.
        if (!client.signedIn) {
            _state.update { it.copy(signedIn = false, loading = false) }
            return
        }
        viewModelScope.launch {
            when (val outcome = client.thread()) {
                is FeedbackClient.Outcome.Ok -> _state.update {
                    it.copy(
                        signedIn = true,
                        loading = false,
                        messages = outcome.value.messages,
                        retentionDays = outcome.value.retentionDays,
                    )
                }
                is FeedbackClient.Outcome.Failed -> _state.update {
                    // A quiet failure keeps whatever error was already shown instead of replacing
                    // or clearing it; messages stay as they were in both modes.
                    it.copy(loading = false, error = if (quiet) it.error else outcome.message)
                }
            }
        }
    }

    /** Подготовка выбранного файла. Отказ — понятное сообщение, без отправки. */
    fun attach(context: Context, uri: Uri) {
        // The old error is cleared up front so it does not stay on screen during a new attempt.
        _state.update { it.copy(preparing = true, error = null) }
        viewModelScope.launch {
            when (val result = FeedbackAttachments.prepare(context, uri)) {
                is FeedbackAttachments.Result.Ok -> _state.update {
                    it.copy(attached = result.prepared, preparing = false)
                }
                is FeedbackAttachments.Result.Rejected -> _state.update {
                    it.copy(attached = null, preparing = false, error = result.reason)
                }
            }
        }
    }

    fun removeAttachment() = _state.update { it.copy(attached = null) }

    /** Отправляет сообщение: сначала файл, затем текст одной репликой со ссылкой. */
    fun send(text: String, onSent: () -> Unit) {
        val clean = Feedback.cleanText(text)
        val attached = _state.value.attached
        // A message needs text, a file, or both; otherwise the call does nothing.
        if (clean.isEmpty() && attached == null) return
        // The sending flag is set before the coroutine starts, so a repeat call during an upload
        // or post returns here.
        if (_state.value.sending) return
        _state.update { it.copy(sending = true, error = null) }
        viewModelScope.launch {
            // The upload goes first; if it fails, the text is not posted and the attachment stays
            // in state for a retry.
            val fileId = attached?.let { file ->
                when (val sent = client.upload(file)) {
                    is FeedbackClient.Outcome.Ok -> sent.value.id
                    is FeedbackClient.Outcome.Failed -> {
                        _state.update { it.copy(sending = false, error = sent.message) }
                        return@launch
                    }
                }
            }
            // fileId is null when nothing is attached, and clean may be empty when only a file is
            // sent.
            when (val message = client.send(clean, fileId)) {
                is FeedbackClient.Outcome.Ok -> _state.update {
                    // The server's returned message is appended locally, with no refetch; onSent
                    // runs only on this success path.
                    it.copy(messages = it.messages + message.value, attached = null, sending = false)
                }.also { onSent() }
                is FeedbackClient.Outcome.Failed -> _state.update {
                    it.copy(sending = false, error = message.message)
                }
            }
        }
    }

    /** Скачивает файл реплики и отдаёт локальный файл в [onReady]. */
    fun download(context: Context, file: FeedbackFileView, onReady: (File) -> Unit) {
        viewModelScope.launch {
            // onReady is called only with a successfully downloaded file; a failure only sets
            // error.
            when (val local = client.download(context, file)) {
                is FeedbackClient.Outcome.Ok -> onReady(local.value)
                is FeedbackClient.Outcome.Failed -> _state.update { it.copy(error = local.message) }
            }
        }
    }

    fun dismissError() = _state.update { it.copy(error = null) }
}
