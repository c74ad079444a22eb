/*
 * Room queries over the treatments table, mostly for one pet, where reads hide rows whose
 * deletedAt is set. Soft delete, per-pet delete and restore each bump updatedAt and set dirty, and
 * pendingUpload selects on that flag. Because pendingUpload ignores deletedAt, deletions are
 * picked up alongside edits.
 */
package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zenranex.app.data.entity.Treatment
import kotlinx.coroutines.flow.Flow
import ru.zalravik.shared.TreatmentType

@Dao
interface TreatmentDao {
    /**
     * Newest date first, giving a one-off snapshot for the pet. observeForPet runs the same query
     * as a Flow.
     */
    @Query("SELECT * FROM treatments WHERE petId = :petId AND deletedAt IS NULL ORDER BY date DESC")
    suspend fun forPet(petId: Long): List<Treatment>

    @Query("SELECT * FROM treatments WHERE petId = :petId AND deletedAt IS NULL ORDER BY date DESC")
    fun observeForPet(petId: Long): Flow<List<Treatment>>

    /**
     * BETWEEN includes both ends, and it compares from and to against the stored date column as
     * given, so both bounds must use the same form as the stored dates.
     */
    @Query(
        "SELECT * FROM treatments WHERE petId = :petId AND deletedAt IS NULL " +
        "AND date BETWEEN :from AND :to ORDER BY date, id"
    )
    /**
     * Sorting by id as a tiebreak keeps treatments on the same day in entry order.
     */
    suspend fun forPetInRange(petId: Long, from: String, to: String): List<Treatment>

    /**
     * ABORT throws on a key clash instead of replacing, and the returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(treatment: Treatment): Long

    @Update
    suspend fun update(treatment: Treatment)

    /**
     * Only this one row is marked, and it stays in the table so that the deletion can be uploaded.
     */
    @Query("UPDATE treatments SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /**
     * This also touches rows that are already deleted, bumping their updatedAt and re-flagging
     * them for upload; their deletedAt stays.
     */
    @Query("UPDATE treatments SET deletedAt = COALESCE(deletedAt, :now), updatedAt = :now, dirty = 1 WHERE petId = :petId")
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /**
     * deletedAt is cleared whatever its value, so calling this on a live row only bumps updatedAt
     * and marks the row dirty.
     */
    @Query("UPDATE treatments SET deletedAt = NULL, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun restore(id: Long, now: Long)

    /**
     * Includes soft-deleted rows, because a deletion is sent the same way as an edit.
     */
    @Query("SELECT * FROM treatments WHERE dirty = 1")
    suspend fun pendingUpload(): List<Treatment>

    @Query("SELECT * FROM treatments WHERE uuid = :uuid")
    suspend fun byUuid(uuid: String): Treatment?

    @Query("SELECT * FROM treatments WHERE id = :id")
    suspend fun byId(id: Long): Treatment?

    @Query("SELECT * FROM treatments WHERE petId = :petId AND type = :type AND deletedAt IS NULL ORDER BY date DESC LIMIT 1")
    suspend fun lastOfType(petId: Long, type: TreatmentType): Treatment?

    @Query("SELECT COUNT(*) FROM treatments WHERE petId = :petId AND type = :type AND deletedAt IS NULL")
    suspend fun countOfType(petId: Long, type: TreatmentType): Int

    /** Не удалённые приёмы по всем питомцам. */
    @Query("SELECT * FROM treatments WHERE deletedAt IS NULL ORDER BY date DESC, id DESC")
    fun observeAll(): Flow<List<Treatment>>
}
