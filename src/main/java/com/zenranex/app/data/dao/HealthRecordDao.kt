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

    @Query("SELECT * FROM health_records WHERE id = :id")
    suspend fun getById(id: Long): HealthRecord?

    @Query(
        """
        SELECT * FROM health_records
         WHERE pet_id = :petId AND deleted_at = 0 AND metric_type = :metric
           AND ended_at = 0
         ORDER BY measured_at DESC
        """,
    )
    /**
     * Only records with ended_at = 0 are included, newest measurement first.
     */
    fun observeMetric(petId: Long, metric: MetricType): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM health_records
         WHERE pet_id = :petId AND deleted_at = 0
           AND created_at >= :from
         ORDER BY created_at DESC
        """,
    )
    /**
     * Filters on created_at, not measured_at. A back-dated record entered today is included, and
     * ended records are kept.
     */
    fun observeSince(petId: Long, from: Long): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM health_records
         WHERE pet_id = :petId AND deleted_at = 0 AND metric_type = :metric
           AND measured_at >= :from AND measured_at < :to
         ORDER BY measured_at DESC
        """,
    )
    /**
     * The range is half-open: a record measured exactly at to belongs to the next range.
     */
    fun observeMetricRange(petId: Long, metric: MetricType, from: Long, to: Long): Flow<List<HealthRecord>>

    @Query(
        """
        SELECT * FROM health_records
         WHERE pet_id = :petId AND deleted_at = 0
           AND measured_at >= :from AND measured_at < :to
        """,
    )
    /**
     * Unlike the other range queries, ended records are included and the order is undefined.
     */
    suspend fun rangeAllMetrics(petId: Long, from: Long, to: Long): List<HealthRecord>

    /** Записи, ещё не ушедшие на сервер. */
    @Query("SELECT * FROM health_records WHERE sync_status = 'new'")
    suspend fun pendingUpload(): List<HealthRecord>

    /** Самый свежий updated_at среди записей — момент последнего изменения в медкнижке. */
    @Query("SELECT MAX(updated_at) FROM health_records")
    suspend fun lastChangeAt(): Long

    /**
     * Covers every pet, including soft-deleted records.
     */
    @Query("SELECT * FROM health_records WHERE metric_type = :metric AND value1 IS NOT NULL")
    suspend fun withValue1(metric: MetricType): List<HealthRecord>

    @Query("SELECT * FROM health_records WHERE metric_type = :metric AND value1 IS NULL")
    suspend fun valueless(metric: MetricType): List<HealthRecord>

    /**
     * Soft-deleted rows are returned too, so a match may have deleted_at != 0.
     */
    @Query("SELECT * FROM health_records WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): HealthRecord?

    @Query("UPDATE health_records SET deleted_at = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /**
     * Also moves updated_at to now, so a restore counts as a change for lastChangeAt.
     */
    @Query("UPDATE health_records SET deleted_at = 0, updated_at = :now WHERE id = :id")
    suspend fun restore(id: Long, now: Long)

    /** Мягко удаляет все записи питомца. */
    @Query("UPDATE health_records SET deleted_at = :now WHERE pet_id = :petId AND deleted_at = 0")
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Последние тексты записей метрики начиная с :since. */
    @Query(
        """
        SELECT text_value FROM health_records
         WHERE pet_id = :petId AND metric_type = :metric AND deleted_at = 0
           AND ended_at = 0
           AND text_value IS NOT NULL AND measured_at >= :since
         ORDER BY measured_at DESC LIMIT 3
        """,
    )
    /**
     * Returns at most the three newest texts, with ended records skipped.
     */
    suspend fun recentTextValues(petId: Long, metric: MetricType, since: Long): List<String>

    /** Последняя запись метрики в [from, to); при [withoutDuration] — только без длительности. */
    @Query(
        """
        SELECT * FROM health_records
         WHERE pet_id = :petId AND metric_type = :metric AND deleted_at = 0
           AND ended_at = 0
           AND measured_at >= :from AND measured_at < :to
           AND (:withoutDuration = 0 OR duration_sec IS NULL)
         ORDER BY measured_at DESC LIMIT 1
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
        SELECT metric_type, COUNT(*) AS count
          FROM health_records
         WHERE pet_id = :petId AND deleted_at = 0
           AND ended_at = 0
           AND measured_at >= :from AND measured_at < :to
         GROUP BY metric_type
        """,
    )
    /**
     * Metrics with no records in the range are absent from the result rather than counted as zero.
     */
    suspend fun metricCountsInRange(petId: Long, from: Long, to: Long): List<MetricCount>
}
