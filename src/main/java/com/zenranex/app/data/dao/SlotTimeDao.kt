/*
 * Room access to the slot_times table, with a live Flow, a row count, bulk writes, and snapshots
 * of all rows or only those flagged dirty.
 */
package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenranex.app.data.entity.SlotTime
import kotlinx.coroutines.flow.Flow

@Dao
interface SlotTimeDao {
    @Query("SELECT * FROM slot_times")
    fun observe(): Flow<List<SlotTime>>

    @Query("SELECT COUNT(*) FROM slot_times")
    suspend fun count(): Int

    /**
     * REPLACE deletes any row with the same key and writes the new one, so put serves for both
     * insert and update.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(times: List<SlotTime>)

    /** Снимок всех пользовательских времён слотов. */
    @Query("SELECT * FROM slot_times")
    suspend fun all(): List<SlotTime>

    @Query("SELECT * FROM slot_times WHERE dirty = 1")
    suspend fun pendingUpload(): List<SlotTime>
}
