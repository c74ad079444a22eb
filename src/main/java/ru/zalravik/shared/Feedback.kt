package ru.zalravik.shared

import java.io.ByteArrayOutputStream
import java.util.zip.DataFormatException
import java.util.zip.Inflater

/**
 * Проверки для «Обратной связи»: текст обращения, имена файлов, размеры
 * и содержимое присланных PDF и JPG.
 */
object Feedback {

    /** Сколько дней храним сообщения — дальше удаляем. */
    const val RETENTION_DAYS = 30L
    const val MAX_TEXT = 4000

    const val MAX_IMAGE_SIDE = 2560
    const val MAX_ACCEPTED_SIDE = 4096
    const val MAX_JPG_BYTES = 5 * 1024 * 1024
    const val MAX_PDF_BYTES = 3 * 1024 * 1024
    const val MAX_UPLOAD_BYTES = MAX_JPG_BYTES

    /** Сколько всего байт можно распаковать из потоков одного PDF. */
    private const val MAX_INFLATED = 64L * 1024 * 1024

    const val RETENTION_NOTICE = "Сообщения хранятся $RETENTION_DAYS дней, потом удаляются."

    enum class Kind(val ext: String, val mime: String) {
        PDF("pdf", "application/pdf"),
        JPG("jpg", "image/jpeg");

        companion object {
            fun ofExt(ext: String): Kind? =
                entries.firstOrNull { it.ext == ext.lowercase() }
        }
    }

    /** Причина отказа по размеру для выбранного типа файла или null. */
    fun sizeProblem(kind: Kind, bytes: Long): String? {
        // E.g. a 4 MB PDF exceeds the 3 MB limit and gets "PDF больше 3 МБ".
        val limit = if (kind == Kind.PDF) MAX_PDF_BYTES else MAX_JPG_BYTES
        return if (bytes > limit) {
            "${if (kind == Kind.PDF) "PDF" else "Снимок"} больше ${limit / (1024 * 1024)} МБ"
        } else null
    }

    /** Тип по первым байтам файла, а не по названию: PDF по «%PDF-», JPG по FF D8 FF. */
    fun kindOf(head: ByteArray): Kind? = when {
        head.size >= 5 && String(head, 0, 5, Charsets.ISO_8859_1) == "%PDF-" -> Kind.PDF
        head.size >= 3 && head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() &&
            head[2] == 0xFF.toByte() -> Kind.JPG
        else -> null
    }

    /**
     * Убираем управляющие и невидимые символы: BOM, метки и переключатели
     * направления (bidi); переводы строк и табуляции оставляем.
     */
    fun cleanText(raw: String): String {
        // CRLF is replaced first so it becomes one newline, not two.
        val clean = raw.replace("\r\n", "\n").replace('\r', '\n').filter { ch ->
            if (ch == '\n' || ch == '\t') return@filter true
            !(ch.isISOControl() ||
                ch.code in 0x202A..0x202E || ch.code in 0x2066..0x2069 ||
                ch == '\u200E' || ch == '\u200F' || ch == '\uFEFF')
        }
        // Three or more newlines collapse to one blank line; the 4000-char cut is applied after
        // trimming.
        return clean.replace(Regex("\n{3,}"), "\n\n").trim().take(MAX_TEXT)
    }

    /** Имя файла без пути, управляющих и bidi-символов, с расширением выбранного типа. */
    fun cleanName(raw: String?, kind: Kind): String {
        val base = (raw ?: "").substringAfterLast('/').substringAfterLast('\\')
        val visible = base.filter { ch ->
            !(ch.isISOControl() || ch.code in 0x202A..0x202E || ch.code in 0x2066..0x2069)
        }.trim().take(100)
        val name = visible.ifEmpty { "файл" }
        // For JPG a ".jpeg" ending is kept rather than getting ".jpg" appended.
        return if (name.lowercase().endsWith(".${kind.ext}") ||
            (kind == Kind.JPG && name.lowercase().endsWith(".jpeg"))) name
        else "$name.${kind.ext}"
    }

    /**
     * null — PDF можно принять; иначе понятная человеку причина отказа.
     */
    fun pdfProblem(bytes: ByteArray): String? {
        if (kindOf(bytes) != Kind.PDF) return "Это не PDF"
        // ISO_8859_1 maps each byte to exactly one char, so string indices here equal byte
        // offsets, which lets copyOfRange below cut the raw stream bytes.
        val text = String(bytes, Charsets.ISO_8859_1)
        // Only the last 2048 chars are searched for the end marker.
        if ("%%EOF" !in text.takeLast(2048)) return "PDF повреждён или не дописан"
        // зашифрованный документ проверить нельзя — отказ
        if ("/Encrypt\\b".toRegex().containsMatchIn(text)) {
            return "PDF зашифрован — такой не проверить. Пришлите без пароля или снимком"
        }
        activeName(text)?.let {
            return "В PDF есть $it — такие файлы не принимаем"
        }
        // проверяем каждый поток отдельно: неизвестный фильтр — отказ, потоки
        // с фильтрами картинок пропускаем, остальные (FlateDecode — распакованными,
        // всего не больше MAX_INFLATED) обыскиваем на активные имена
        var inflated = 0L
        val rawStream = "stream\\r?\\n".toRegex()
        var from = 0
        while (true) {
            val mark = rawStream.find(text, from) ?: break
            val end = text.indexOf("endstream", mark.range.last + 1)
            if (end < 0) return "PDF повреждён"
            // Filter names are read with their #xx escapes decoded, as readers decode them.
            val filters = Regex("/(\\w+Decode)\\b").findAll(
                decodeName(text.substring(
                    text.lastIndexOf("obj", mark.range.first).coerceAtLeast(from),
                    mark.range.first
                ))
            ).map { it.groupValues[1] }.toList()
            for (f in filters) if (f !in READABLE_FILTERS && f !in IMAGE_FILTERS) {
                return "В PDF есть данные, которые не проверить. Пришлите снимком"
            }
            // Streams with an image filter are not searched; 9 is the length of "endstream".
            if (filters.any { it in IMAGE_FILTERS }) { from = end + 9; continue }
            val data = bytes.copyOfRange(mark.range.last + 1, end)
            val searchable = if ("FlateDecode" in filters) {
                // The limit passed is what is left of MAX_INFLATED, so all streams of one PDF
                // share one 64 MB budget.
                val unpacked = inflate(data, MAX_INFLATED - inflated)
                    ?: return "PDF повреждён или слишком велик"
                inflated += unpacked.size
                String(unpacked, Charsets.ISO_8859_1)
            } else String(data, Charsets.ISO_8859_1)
            activeName(searchable)?.let {
                return "В PDF есть $it — такие файлы не принимаем"
            }
            from = end + 9
        }
        return null
    }

    /** Первое имя, по которому PDF признаётся активным (с учётом кодировки #xx), в описании для человека. */
    private fun activeName(text: String): String? {
        for (m in "/([^\\s/<>\\[\\]()%{}]+)".toRegex().findAll(text)) {
            val name = decodeName(m.groupValues[1])
            if (name in ACTIVE) return describe(name)
        }
        return null
    }

    private fun decodeName(raw: String): String {
        if ('#' !in raw) return raw
        val out = StringBuilder()
        var i = 0
        while (i < raw.length) {
            // Only "#" followed by two hex digits is decoded, e.g. "Java#53cript" becomes
            // "JavaScript"; anything else is kept as is.
            if (raw[i] == '#' && i + 2 < raw.length) {
                val code = raw.substring(i + 1, i + 3).toIntOrNull(16)
                if (code != null) { out.append(code.toChar()); i += 3; continue }
            }
            out.append(raw[i]); i++
        }
        return out.toString()
    }

    private val READABLE_FILTERS = setOf("FlateDecode")
    private val IMAGE_FILTERS = setOf("DCTDecode", "JPXDecode", "CCITTFaxDecode", "JBIG2Decode")

    private val ACTIVE = setOf(
        "JavaScript", "JS", "Launch", "EmbeddedFile", "EmbeddedFiles",
        "RichMedia", "XFA", "SubmitForm", "ImportData", "GoToE",
    )

    private fun describe(name: String) = when (name) {
        "JavaScript", "JS" -> "скрипт"
        "Launch" -> "запуск программы"
        "EmbeddedFile", "EmbeddedFiles", "GoToE" -> "вложенный файл"
        "SubmitForm", "ImportData", "XFA" -> "активная форма"
        "RichMedia" -> "встроенное видео или флеш"
        else -> "активное содержимое"
    }

    /**
     * Распаковывает не больше [maxBytes] байт. null — если лимит исчерпан,
     * результат больше лимита или данные испорчены.
     */
    private fun inflate(data: ByteArray, maxBytes: Long): ByteArray? {
        if (maxBytes <= 0) return null
        val inf = Inflater()
        return try {
            inf.setInput(data)
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            while (!inf.finished()) {
                val n = inf.inflate(buf)
                // If input runs out before the end of the deflate data, or a dictionary is needed,
                // the bytes inflated so far are returned and still searched.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) return out.toByteArray()
                out.write(buf, 0, n)
                // Checked after each 64 KB chunk, so the buffer may briefly hold up to 65535 bytes
                // over the limit before the result is dropped.
                if (out.size() > maxBytes) return null
            }
            out.toByteArray()
        } catch (_: DataFormatException) { null }
        finally { inf.end() }
    }
}
