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
     * Returns the row even if it is deleted or cancelled.
     */
    @Query("SELECT * FROM medications WHERE id = :id")
    suspend fun medicationById(id: Long): Medication?

    @Query("SELECT * FROM medications WHERE pet_id = :petId AND deleted_at = 0 AND cancelled_at = 0 ORDER BY start_date DESC")
    fun observeForPet(petId: Long): Flow<List<Medication>>

    /**
     * Covers all pets and includes cancelled courses, unlike observeForPet.
     */
    @Query("SELECT * FROM medications WHERE deleted_at = 0 ORDER BY start_date DESC")
    fun observeAll(): Flow<List<Medication>>

    /**
     * Лекарства питомца вместе с отменёнными курсами.
     *
     * В отличие от [forPet], оставляет отменённые курсы.
     */
    @Query("SELECT * FROM medications WHERE pet_id = :petId AND deleted_at = 0 ORDER BY start_date DESC")
    suspend fun forPetIncludingCancelled(petId: Long): List<Medication>

    /** Лекарства, ещё не ушедшие на сервер. */
    @Query("SELECT * FROM medications WHERE sync_status = 'new'")
    suspend fun pendingMedications(): List<Medication>

    /**
     * Soft-deleted medications are returned too.
     */
    @Query("SELECT * FROM medications WHERE uuid = :uuid LIMIT 1")
    suspend fun medicationByUuid(uuid: String): Medication?

    /** Неотменённые лекарства питомца. */
    @Query("SELECT * FROM medications WHERE pet_id = :petId AND deleted_at = 0 AND cancelled_at = 0 ORDER BY start_date DESC")
    suspend fun forPet(petId: Long): List<Medication>

    /**
     * Only the course is marked; its intakes keep deleted_at = 0.
     */
    @Query("UPDATE medications SET deleted_at = :now WHERE id = :id")
    suspend fun softDelete(id: Long, now: Long)

    /** Мягко удаляет курсы питомца. */
    @Query("UPDATE medications SET deleted_at = :now WHERE pet_id = :petId AND deleted_at = 0")
    suspend fun softDeleteByPet(petId: Long, now: Long)

    /** Отметки приёма питомца за период. */
    @Query("SELECT * FROM medication_intakes WHERE pet_id = :petId AND deleted_at = 0 AND taken_at >= :from AND taken_at < :to ORDER BY taken_at DESC")
    fun observeIntakes(petId: Long, from: Long, to: Long): Flow<List<MedicationIntake>>

    /**
     * Dates are compared as text. The order holds only if start_date, end_date and today share one
     * fixed-width year-month-day form. A null end_date means an open-ended course. All pets are
     * counted.
     */
    @Query("SELECT COUNT(*) FROM medications WHERE deleted_at = 0 AND cancelled_at = 0 AND start_date <= :today AND (end_date IS NULL OR end_date >= :today)")
    suspend fun countActive(today: String): Int

    /** Сколько активно именно критичных лекарств. */
    @Query("SELECT COUNT(*) FROM medications WHERE deleted_at = 0 AND cancelled_at = 0 AND critical = 1 AND start_date <= :today AND (end_date IS NULL OR end_date >= :today)")
    suspend fun countActiveCritical(today: String): Int

    /** Все отметки за период по всем питомцам. */
    @Query("SELECT * FROM medication_intakes WHERE deleted_at = 0 AND taken_at >= :from AND taken_at < :to ORDER BY taken_at DESC")
    fun observeAllIntakes(from: Long, to: Long): Flow<List<MedicationIntake>>

    /**
     * Питомцы, у которых сегодня есть хотя бы одно активное лекарство — разом, без подписки на каждого.
     * Активно — не отменено, начато не позже [today] и не кончилось раньше.
     */
    @Query("SELECT DISTINCT pet_id FROM medications WHERE deleted_at = 0 AND cancelled_at = 0 AND start_date <= :today AND (end_date IS NULL OR end_date >= :today)")
    fun observePetsWithActive(today: String): Flow<List<Long>>

    /** Отметки приёма, ещё не ушедшие на сервер, включая мягко удалённые. */
    @Query("SELECT * FROM medication_intakes WHERE sync_status = 'new'")
    suspend fun pendingIntakes(): List<MedicationIntake>

    /** Отметки приёма питомца за период. */
    @Query("SELECT * FROM medication_intakes WHERE pet_id = :petId AND deleted_at = 0 AND taken_at >= :from AND taken_at < :to ORDER BY taken_at DESC")
    suspend fun intakesInRange(petId: Long, from: Long, to: Long): List<MedicationIntake>

    /**
     * Not limited by time: returns every live intake of the course.
     */
    @Query("SELECT * FROM medication_intakes WHERE medication_id = :medicationId AND deleted_at = 0")
    suspend fun intakesFor(medicationId: Long): List<MedicationIntake>

    /** Самый свежий updated_at среди отметок приёма — момент последней отметки в медкнижке. */
    @Query("SELECT MAX(updated_at) FROM medication_intakes")
    suspend fun lastIntakeChangeAt(): Long

    /**
     * The window is half-open, [from, to). If several intakes share the slot in the window, LIMIT
     * 1 returns any one of them.
     */
    @Query("SELECT * FROM medication_intakes WHERE medication_id = :medicationId AND slot = :slot AND taken_at >= :from AND taken_at < :to AND deleted_at = 0 LIMIT 1")
    suspend fun intakeOn(
        medicationId: Long,
        slot: DoseSlot,
        from: Long,
        to: Long,
    ): MedicationIntake?

    @Query("UPDATE medication_intakes SET deleted_at = :now WHERE pet_id = :petId AND deleted_at = 0")
    suspend fun softDeleteIntakesByPet(petId: Long, now: Long)

    /** Отметка приёма по uuid. */
    @Query("SELECT * FROM medication_intakes WHERE uuid = :uuid LIMIT 1")
    suspend fun intakeByUuid(uuid: String): MedicationIntake?

    @Query("SELECT DISTINCT TRIM(name) FROM medications WHERE deleted_at = 0 AND name IS NOT NULL GROUP BY TRIM(name) ORDER BY MAX(start_date) DESC LIMIT :limit")
    suspend fun knownNames(limit: Int): List<String>

    /** Все лекарства, включая мягко удалённые. */
    @Query("SELECT * FROM medications ORDER BY id DESC")
    suspend fun allMedicationsIncludingDeleted(): List<Medication>
}
