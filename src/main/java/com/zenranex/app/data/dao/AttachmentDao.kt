package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zenranex.app.data.entity.Attachment
import kotlinx.coroutines.flow.Flow

@Dao
interface AttachmentDao {
    @Insert
    suspend fun insert(attachment: Attachment): Long

    @Update
    suspend fun update(attachment: Attachment)

    /**
     * Soft-deleted attachments are left out; deletedOnes returns those separately.
     */
    @Query("SELECT * FROM attachments WHERE sync_status = 'new' AND deleted_at = 0")
    suspend fun pendingUpload(): List<Attachment>

    /**
     * deleted_at is 0 for live rows and holds the deletion time otherwise.
     */
    @Query("SELECT * FROM attachments WHERE deleted_at != 0")
    suspend fun deletedOnes(): List<Attachment>

    @Query("SELECT * FROM attachments WHERE record_id = :recordId AND deleted_at = 0 ORDER BY created_at ASC")
    fun observeForRecord(recordId: Long): Flow<List<Attachment>>

    @Query("SELECT * FROM attachments WHERE record_id = :recordId AND deleted_at = 0")
    suspend fun forRecord(recordId: Long): List<Attachment>

    /** Вложения указанных записей питомца разом. */
    @Query(
        "SELECT * FROM attachments WHERE deleted_at = 0 AND record_id IN (:recordIds) " +
            "AND record_id IN (SELECT id FROM health_records WHERE pet_id = :petId)",
    )
    /**
     * The subquery drops any id belonging to another pet. Unlike observeForPet, attachments of
     * soft-deleted records are still returned. An empty list matches nothing.
     */
    suspend fun forRecords(petId: Long, recordIds: List<Long>): List<Attachment>

    /** Все вложения записей питомца разом. */
    @Query(
        "SELECT * FROM attachments WHERE deleted_at = 0 " +
            "AND record_id IN (SELECT id FROM health_records WHERE pet_id = :petId AND deleted_at = 0) " +
            "ORDER BY created_at DESC",
    )
    /**
     * Attachments of soft-deleted records are excluded here, and the newest come first.
     */
    fun observeForPet(petId: Long): Flow<List<Attachment>>

    /**
     * Soft-deleted rows are returned as well.
     */
    @Query("SELECT * FROM attachments WHERE uuid = :uuid LIMIT 1")
    suspend fun byUuid(uuid: String): Attachment?

    @Query("UPDATE attachments SET deleted_at = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /** Мягко удаляет вложения всех записей питомца. */
    @Query(
        "UPDATE attachments SET deleted_at = :now WHERE deleted_at = 0 " +
            "AND record_id IN (SELECT id FROM health_records WHERE pet_id = :petId)",
    )
    /**
     * Rows already deleted keep their original deleted_at. Records are matched whether or not they
     * are deleted.
     */
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Мягко удаляет вложения записи. */
    @Query("UPDATE attachments SET deleted_at = :now WHERE record_id = :recordId AND deleted_at = 0")
    suspend fun softDeleteByRecord(recordId: Long, now: Long)

    @Query("SELECT COUNT(*) FROM attachments WHERE record_id = :recordId AND deleted_at = 0")
    suspend fun countForRecord(recordId: Long): Int
}
