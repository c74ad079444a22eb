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
    @Query("SELECT * FROM attachments WHERE dirty = 1 AND deletedAt IS NULL")
    suspend fun pendingUpload(): List<Attachment>

    /**
     * deletedAt is NULL for live rows and holds the deletion time otherwise.
     */
    @Query("SELECT * FROM attachments WHERE deletedAt IS NOT NULL")
    suspend fun deletedOnes(): List<Attachment>

    @Query("SELECT * FROM attachments WHERE recordId = :recordId AND deletedAt IS NULL ORDER BY addedAt ASC")
    fun observeForRecord(recordId: Long): Flow<List<Attachment>>

    @Query("SELECT * FROM attachments WHERE recordId = :recordId AND deletedAt IS NULL")
    suspend fun forRecord(recordId: Long): List<Attachment>

    /** Вложения указанных записей питомца разом. */
    @Query(
        "SELECT * FROM attachments WHERE deletedAt IS NULL AND recordId IN (:recordIds) " +
            "AND recordId IN (SELECT id FROM records WHERE petId = :petId)",
    )
    /**
     * The subquery drops any id belonging to another pet. Unlike observeForPet, attachments of
     * soft-deleted records are still returned. An empty list matches nothing.
     */
    suspend fun forRecords(petId: Long, recordIds: List<Long>): List<Attachment>

    /** Все вложения записей питомца разом. */
    @Query(
        "SELECT * FROM attachments WHERE deletedAt IS NULL " +
            "AND recordId IN (SELECT id FROM records WHERE petId = :petId AND deletedAt IS NULL) " +
            "ORDER BY addedAt DESC",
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

    @Query("UPDATE attachments SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /** Мягко удаляет вложения всех записей питомца. */
    @Query(
        "UPDATE attachments SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE deletedAt IS NULL " +
            "AND recordId IN (SELECT id FROM records WHERE petId = :petId)",
    )
    /**
     * Rows already deleted keep their original deletedAt. Records are matched whether or not they
     * are deleted.
     */
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Мягко удаляет вложения записи. */
    @Query("UPDATE attachments SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE recordId = :recordId AND deletedAt IS NULL")
    suspend fun softDeleteByRecord(recordId: Long, now: Long)

    /** Возвращает вложения, удалённые вместе с записью (с той же отметкой [deletedAt]). */
    @Query("UPDATE attachments SET deletedAt = NULL, updatedAt = :now, dirty = 1 WHERE recordId = :recordId AND deletedAt = :deletedAt")
    suspend fun restoreByRecord(recordId: Long, deletedAt: Long, now: Long)

    @Query("SELECT COUNT(*) FROM attachments WHERE recordId = :recordId AND deletedAt IS NULL")
    suspend fun countForRecord(recordId: Long): Int
}
