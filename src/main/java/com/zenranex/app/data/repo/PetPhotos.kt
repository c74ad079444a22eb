package com.zenranex.app.data.repo

import android.content.Context
import com.zenranex.app.data.InternalFiles
import com.zenranex.app.data.PhotoStore
import com.zenranex.app.data.dao.PetDao
import com.zenranex.app.data.entity.Pet
import java.io.File

/**
 * Фотографии питомцев в приватном хранилище приложения: в записи питомца
 * лежит хэш файла в хранилище (у старых снимков — прежнее имя файла).
 */
class PetPhotos(
  private val dao: PetDao,
  private val context: Context,
) {

  /**
   * Сверка: старые снимки с именем файла переезжают в хранилище по хэшу,
   * записи после этого ссылаются на них уже по хэшу, а старый файл удаляется.
   * Если снимок прочитать или сохранить не удалось, запись остаётся как есть.
   */
  suspend fun migrateToHashes() {
    for (pet in dao.allIncludingDeleted()) {
      val photo = pet.photoHash ?: continue
      // Already a hash, so reruns skip it.
      if (InternalFiles.isHash(photo)) continue
      val file = InternalFiles.resolve(context, photo)
      if (file == null) {
        // ссылка на пропавший файл — сбрасываем её
        dao.update(pet.copy(photoHash = null))
        continue
      }
      // On a read or store failure the record keeps its filename and is retried on the next run.
      val hash = runCatching { PhotoStore.store(context, file.readBytes()) }.getOrNull()
        ?: continue
      // The record is repointed before deleting, so a failed delete leaves an orphan file, never a
      // dangling reference.
      dao.update(pet.copy(photoHash = hash))
      runCatching { file.delete() }
    }
  }
}
