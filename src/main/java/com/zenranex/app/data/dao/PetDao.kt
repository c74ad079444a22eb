/*
 * Room queries over the pets table, where a row counts as deleted once deletedAt is set and as
 * awaiting upload while dirty is 1. Reads meant for listing skip deleted rows, while lookups by id
 * or uuid, pendingUpload and allIncludingDeleted return every matching row.
 */
package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.zenranex.app.data.entity.Pet
import kotlinx.coroutines.flow.Flow

@Dao
interface PetDao {
    /**
     * Newest first by createdAt, and the Flow emits a fresh list whenever Room sees the pets table
     * change.
     */
    @Query("SELECT * FROM pets WHERE deletedAt IS NULL ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<Pet>>

    @Query("SELECT * FROM pets WHERE deletedAt IS NULL")
    suspend fun getAll(): List<Pet>

    /**
     * This has no deletedAt filter, so soft-deleted pets are returned as well.
     */
    @Query("SELECT * FROM pets WHERE id = :id")
    suspend fun getById(id: Long): Pet?

    @Query("SELECT * FROM pets WHERE id = :id")
    fun observeById(id: Long): Flow<Pet?>

    /**
     * ABORT makes a clashing key throw instead of overwriting, and the returned Long is the new
     * row id.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insert(pet: Pet): Long

    @Update
    suspend fun update(pet: Pet)

    /**
     * The row is kept, and dirty is set so that pendingUpload also returns the deletion.
     */
    @Query("UPDATE pets SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    @Query("SELECT * FROM pets WHERE dirty = 1")
    suspend fun pendingUpload(): List<Pet>

    @Query("SELECT * FROM pets WHERE uuid = :uuid")
    suspend fun byUuid(uuid: String): Pet?

    @Query("SELECT * FROM pets WHERE owner = 0 AND deletedAt IS NULL")
    suspend fun sharedWithMe(): List<Pet>

    /** Удаляет запись о питомце, к которому открыт общий доступ. */
    @Query("DELETE FROM pets WHERE id = :id AND owner = 0")
    suspend fun forgetShared(id: Long)

    @Query("SELECT * FROM pets")
    suspend fun allIncludingDeleted(): List<Pet>
}
