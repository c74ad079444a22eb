package ru.zalravik.shared

/**
 * Права на записи.
 */
object RecordRights {
    /**
     * Удалять запись может владелец или её автор (имена сравниваются без учёта регистра).
     * Запись без автора удалить может только владелец.
     */
    fun mayDelete(viewer: String?, author: String?, isOwner: Boolean): Boolean = when {
        isOwner -> true
        // A blank author counts as no author. A non-owner is refused even when the viewer is also
        // blank or null.
        author.isNullOrBlank() -> false
        else -> viewer.equals(author, ignoreCase = true)
    }
}
