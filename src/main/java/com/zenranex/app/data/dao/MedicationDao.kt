package com.zenranex.app.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.zenranex.app.data.entity.Medication
import com.zenranex.app.data.entity.MedicationIntake
import kotlinx.coroutines.flow.Flow
import ru.zalravik.shared.DoseSlot

@Dao
interface MedicationDao {
    @Insert
    suspend fun insert(medication: Medication): Long

    @Insert
    suspend fun insertIntake(intake: MedicationIntake): Long

    @Update
    suspend fun update(medication: Medication)

    @Update
    suspend fun updateIntake(intake: MedicationIntake)

    /**
     * Returns the row even if it is deleted (cancelled).
     */
    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun medicationById(id: Long): Medication?

    @Query("SELECT * FROM medications WHERE petId = :petId AND deletedAt IS NULL ORDER BY startDate DESC")
    fun observeForPet(petId: Long): Flow<List<Medication>>

    /**
     * Covers all pets and includes cancelled (deleted) courses, unlike observeForPet.
     */
    @Query("SELECT * FROM medications ORDER BY startDate DESC")
    fun observeAll(): Flow<List<Medication>>

    /**
     * Лекарства питомца вместе с отменёнными курсами.
     *
     * В отличие от [forPet], оставляет отменённые (удалённые) курсы: дата отмены — deletedAt.
     */
    @Query("SELECT * FROM medications WHERE petId = :petId ORDER BY startDate DESC")
    suspend fun forPetIncludingCancelled(petId: Long): List<Medication>

    /** Лекарства, ещё не ушедшие на сервер. */
    @Query("SELECT * FROM medications WHERE dirty = 1")
    suspend fun pendingMedications(): List<Medication>

    /**
     * Soft-deleted medications are returned too.
     */
    @Query("SELECT * FROM medications WHERE uuid = :uuid LIMIT 1")
    suspend fun medicationByUuid(uuid: String): Medication?

    /** Неотменённые лекарства питомца. */
    @Query("SELECT * FROM medications WHERE petId = :petId AND deletedAt IS NULL ORDER BY startDate DESC")
    suspend fun forPet(petId: Long): List<Medication>

    /**
     * Only the course is marked; its intakes stay alive.
     */
    @Query("UPDATE medications SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /** Мягко удаляет курсы питомца. */
    @Query("UPDATE medications SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE petId = :petId AND deletedAt IS NULL")
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Отметки приёма питомца за период. */
    @Query("SELECT * FROM med_intakes WHERE petId = :petId AND deletedAt IS NULL AND dueAt >= :from AND dueAt < :to ORDER BY dueAt DESC")
    fun observeIntakes(petId: Long, from: Long, to: Long): Flow<List<MedicationIntake>>

    /**
     * Dates are compared as text. The order holds only if startDate, endDate and today share one
     * fixed-width year-month-day form. A null endDate means an open-ended course. All pets are
     * counted.
     */
    @Query("SELECT COUNT(*) FROM medications WHERE deletedAt IS NULL AND startDate <= :today AND (endDate IS NULL OR endDate >= :today)")
    suspend fun countActive(today: String): Int

    /** Сколько активно именно критичных лекарств. */
    @Query("SELECT COUNT(*) FROM medications WHERE deletedAt IS NULL AND critical = 1 AND startDate <= :today AND (endDate IS NULL OR endDate >= :today)")
    suspend fun countActiveCritical(today: String): Int

    /** Все отметки за период по всем питомцам. */
    @Query("SELECT * FROM med_intakes WHERE deletedAt IS NULL AND dueAt >= :from AND dueAt < :to ORDER BY dueAt DESC")
    fun observeAllIntakes(from: Long, to: Long): Flow<List<MedicationIntake>>

    /**
     * Питомцы, у которых сегодня есть хотя бы одно активное лекарство — разом, без подписки на каждого.
     * Активно — не отменено, начато не позже [today] и не кончилось раньше.
     */
    @Query("SELECT DISTINCT petId FROM medications WHERE deletedAt IS NULL AND startDate <= :today AND (endDate IS NULL OR endDate >= :today)")
    fun observePetsWithActive(today: String): Flow<List<Long>>

    /** Отметки приёма, ещё не ушедшие на сервер, включая мягко удалённые. */
    @Query("SELECT * FROM med_intakes WHERE dirty = 1")
    suspend fun pendingIntakes(): List<MedicationIntake>

    /** Отметки приёма питомца за период. */
    @Query("SELECT * FROM med_intakes WHERE petId = :petId AND deletedAt IS NULL AND dueAt >= :from AND dueAt < :to ORDER BY dueAt DESC")
    suspend fun intakesInRange(petId: Long, from: Long, to: Long): List<MedicationIntake>

    /**
     * Not limited by time: returns every live intake of the course.
     */
    @Query("SELECT * FROM med_intakes WHERE medicationId = :medicationId AND deletedAt IS NULL")
    suspend fun intakesFor(medicationId: Long): List<MedicationIntake>

    /** Самый свежий updatedAt среди отметок приёма — момент последней отметки в медкнижке; null, пока отметок нет. */
    @Query("SELECT MAX(updatedAt) FROM med_intakes")
    suspend fun lastIntakeChangeAt(): Long?

    /**
     * The window is half-open, [from, to). If several intakes share the slot in the window, LIMIT
     * 1 returns any one of them.
     */
    @Query("SELECT * FROM med_intakes WHERE medicationId = :medicationId AND slot = :slot AND dueAt >= :from AND dueAt < :to AND deletedAt IS NULL LIMIT 1")
    suspend fun intakeOn(
        medicationId: Long,
        slot: DoseSlot,
        from: Long,
        to: Long,
    ): MedicationIntake?

    @Query("UPDATE med_intakes SET deletedAt = :now, updatedAt = :now, dirty = 1 WHERE petId = :petId AND deletedAt IS NULL")
    suspend fun softDeleteIntakesByPet(petId: Long, now: Long)

    /** Отметка приёма по uuid. */
    @Query("SELECT * FROM med_intakes WHERE uuid = :uuid LIMIT 1")
    suspend fun intakeByUuid(uuid: String): MedicationIntake?

    @Query("SELECT DISTINCT TRIM(name) FROM medications WHERE deletedAt IS NULL AND name IS NOT NULL GROUP BY TRIM(name) ORDER BY MAX(startDate) DESC LIMIT :limit")
    suspend fun knownNames(limit: Int): List<String>

    /** Все лекарства, включая мягко удалённые. */
    @Query("SELECT * FROM medications ORDER BY id DESC")
    suspend fun allMedicationsIncludingDeleted(): List<Medication>
}
