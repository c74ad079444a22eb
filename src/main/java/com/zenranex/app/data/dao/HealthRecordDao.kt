package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zenranex.app.data.entity.HealthRecord
import kotlinx.coroutines.flow.Flow
import ru.zalravik.shared.MetricType

@Dao
interface HealthRecordDao {

    @Insert
    suspend fun insert(record: HealthRecord): Long

    @Update
    suspend fun update(record: HealthRecord)

    @Query("SELECT * FROM records WHERE id = :id")
    suspend fun getById(id: Long): HealthRecord?

    @Query(
        """
        SELECT * FROM records
         WHERE petId = :petId AND deletedAt IS NULL AND metric = :metric
         ORDER BY timestamp DESC
        """,
    )
    /**
     * Only live records are included, newest measurement first.
     */
    fun observeMetric(petId: Long, metric: MetricType): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM records
         WHERE petId = :petId AND deletedAt IS NULL
           AND timestamp >= :from
         ORDER BY timestamp DESC
        """,
    )
    /**
     * Filters on the measurement time, across all metrics, newest first.
     */
    fun observeSince(petId: Long, from: Long): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM records
         WHERE petId = :petId AND deletedAt IS NULL AND metric = :metric
           AND timestamp >= :from AND timestamp < :to
         ORDER BY timestamp DESC
        """,
    )
    /**
     * The range is half-open: a record measured exactly at to belongs to the next range.
     */
    fun observeMetricRange(petId: Long, metric: MetricType, from: Long, to: Long): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM records
         WHERE petId = :petId AND deletedAt IS NULL
           AND timestamp >= :from AND timestamp < :to
        """,
    )
    /**
     * Unlike the other range queries, all metrics are included and the order is undefined.
     */
    suspend fun rangeAllMetrics(petId: Long, from: Long, to: Long): List<HealthRecord>

    /** Записи, ещё не ушедшие на сервер. */
    @Query("SELECT * FROM records WHERE dirty = 1")
    suspend fun pendingUpload(): List<HealthRecord>

    /** Самый свежий updatedAt среди записей — момент последнего изменения в медкнижке; null, пока записей нет. */
    @Query("SELECT MAX(updatedAt) FROM records")
    suspend fun lastChangeAt(): Long?

    /**
     * Covers every pet, including soft-deleted records.
     */
    @Query("SELECT * FROM records WHERE metric = :metric AND value1 IS NOT NULL")
    suspend fun withValue1(metric: MetricType): List<HealthRecord>

    @Query("SELECT * FROM records WHERE metric = :metric AND value1 IS NULL")
    suspend fun valueless(metric: MetricType): List<HealthRecord>

    /**
     * Soft-deleted rows are returned too, so a match may have a deletedAt.
     */
    @Query("SELECT * FROM records WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): HealthRecord?

    @Query("UPDATE records SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /**
     * Also moves updatedAt to now, so a restore counts as a change for lastChangeAt, and flags the
     * row for upload, so the undelete is synced too.
     */
    @Query("UPDATE records SET deletedAt = NULL, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun restore(id: Long, now: Long)

    /** Мягко удаляет все записи питомца. */
    @Query("UPDATE records SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE petId = :petId AND deletedAt IS NULL")
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Последние тексты записей метрики начиная с :since. */
    @Query(
        """
        SELECT textValue FROM records
         WHERE petId = :petId AND metric = :metric AND deletedAt IS NULL
           AND textValue IS NOT NULL AND timestamp >= :since
         ORDER BY timestamp DESC LIMIT 3
        """,
    )
    /**
     * Returns at most the three newest texts.
     */
    suspend fun recentTextValues(petId: Long, metric: MetricType, since: Long): List<String>

    /** Последняя запись метрики в [from, to); при [withoutDuration] — только без длительности. */
    @Query(
        """
        SELECT * FROM records
         WHERE petId = :petId AND metric = :metric AND deletedAt IS NULL
           AND timestamp >= :from AND timestamp < :to
           AND (:withoutDuration = 0 OR value1 IS NULL)
         ORDER BY timestamp DESC LIMIT 1
        """,
    )
    /**
     * Room binds the Boolean as 0 or 1. With false, the duration condition is switched off
     * entirely.
     */
    suspend fun assessmentOn(
        petId: Long,
        metric: MetricType,
        from: Long,
        to: Long,
        withoutDuration: Boolean,
    ): HealthRecord?

    /** Сколько записей каждой метрики приходится на [from, to). */
    @Query(
        """
        SELECT metric, COUNT(*) AS cnt
          FROM records
         WHERE petId = :petId AND deletedAt IS NULL
           AND timestamp >= :from AND timestamp < :to
         GROUP BY metric
        """,
    )
    /**
     * Metrics with no records in the range are absent from the result rather than counted as zero.
     */
    suspend fun metricCountsInRange(petId: Long, from: Long, to: Long): List<MetricCount>
}
