/*
 * Room DAO for each pet's stored metric set, one dashboards row per petId. Reads come as a Flow or
 * as a one-off snapshot, and both map a missing row to an empty list. Writes replace the whole row
 * through put.
 */
package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.zenranex.app.data.entity.PetDashboard
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.zalravik.shared.MetricType

@Dao
interface DashboardDao {
    @Query("SELECT * FROM dashboards WHERE petId = :petId")
    fun observe(petId: Long): Flow<PetDashboard?>

    /** Набор метрик питомца; пустой, пока набор не задан. */
    fun observeForPet(petId: Long): Flow<List<MetricType>> =
        observe(petId).map { it?.list ?: emptyList() }

    @Query("SELECT * FROM dashboards WHERE petId = :petId")
    suspend fun get(petId: Long): PetDashboard?

    /** Моментальный снимок набора без подписки на Flow. */
    suspend fun forPet(petId: Long): List<MetricType> = get(petId)?.list ?: emptyList()

    /**
     * On a key conflict the existing row is replaced, so replaceAll swaps the whole set instead of
     * merging.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(dashboard: PetDashboard)

    /** Ставит питомцу другой набор разом. */
    suspend fun replaceAll(petId: Long, metrics: List<MetricType>) =
        put(PetDashboard.of(petId, metrics))

    @Query("SELECT * FROM dashboards WHERE dirty = 1")
    suspend fun pendingUpload(): List<PetDashboard>

    /**
     * Deletes the row outright; observe then emits null and observeForPet an empty list.
     */
    @Query("DELETE FROM dashboards WHERE petId = :petId")
    suspend fun clear(petId: Long)
}
