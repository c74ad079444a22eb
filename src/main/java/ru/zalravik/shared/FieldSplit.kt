package ru.zalravik.shared

import java.security.MessageDigest

// Разделение события: поля с storeInKey хранятся в другой метрике.
object FieldSplit {

    // Куда попадает перенесённое поле: метрика и слот в ней.
    data class Destination(val metric: MetricType, val slot: Int)

    // Одна часть события после разделения.
    data class Part(val metric: MetricType, val slot: Int, val value: Double)

    // Поля, которые событие несёт в другие метрики.
    fun movedFields(metric: MetricType): List<MetricField> =
        metric.fields.filter { it.storeInKey != null }

    // Поля, которые событие хранит у себя.
    fun ownFields(metric: MetricType): List<MetricField> =
        metric.fields.filter { it.storeInKey == null }

    // В какие метрики метрика отдаёт поля, без повторов.
    fun companionsOf(metric: MetricType): List<MetricType> =
        movedFields(metric)
            .mapNotNull { MetricType.fromKey(it.storeInKey!!) }
            .distinct()

    // Первая метрика, у которой есть поле с переносом в эту метрику.
    fun hostOf(metric: MetricType): MetricType? =
        MetricType.entries.firstOrNull { m -> m.fields.any { it.storeInKey == metric.key } }

    // Куда уехало поле в исходной метрике.
    fun destinationOf(metric: MetricType, slot: Int): Destination? {
        // The first field with this slot wins. An unknown slot or a field kept in place gives
        // null.
        val field = metric.fields.firstOrNull { it.slot == slot } ?: return null
        val target = field.storeInKey ?: return null
        // A storeInKey that names no known metric also gives null.
        val companion = MetricType.fromKey(target) ?: return null
        // Слот с таким же label, иначе слот основного поля.
        val destSlot = companion.fields.firstOrNull { it.label == field.label }?.slot
            ?: companion.primaryField?.slot
            ?: return null
        return Destination(companion, destSlot)
    }

    // Значения перенесённых полей по метрикам-получателям. Поля без значения
    // или без получателя пропускаются.
    fun partsOf(metric: MetricType, valueOf: (Int) -> Double?): List<Part> =
        movedFields(metric).mapNotNull { field ->
            val raw = valueOf(field.slot) ?: return@mapNotNull null
            // Fields that have a value but no resolvable destination are dropped silently.
            val dest = destinationOf(metric, field.slot) ?: return@mapNotNull null
            Part(dest.metric, dest.slot, raw)
        }

    // Идентификатор отделённого события.
    // Детерминированно выводится из исходного и ключа метрики через SHA-256.
    fun splitUuid(sourceUuid: String, targetKey: String): String {
        // The same source UUID and target key always yield the same id, so splitting one event
        // again reproduces its ids instead of creating new ones.
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("field-split:$sourceUuid:$targetKey".toByteArray())
            .copyOf(16)
        // Биты версии и варианта UUID.
        bytes[6] = ((bytes[6].toInt() and 0x0F) or 0x80).toByte()
        // The high nibble of byte 6 becomes 8 (version) and the top two bits of byte 8 become 10
        // (variant).
        bytes[8] = ((bytes[8].toInt() and 0x3F) or 0x80).toByte()
        val hex = bytes.joinToString("") { "%02x".format(it) }
        // 16 bytes give 32 hex digits, grouped 8-4-4-4-12.
        return "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
            "${hex.substring(16, 20)}-${hex.substring(20, 32)}"
    }
}
