package io.github.dallevio.openview.data.recent

import kotlinx.coroutines.flow.Flow

class RecentFileRepository(private val recentFileDao: RecentFileDao) {

    /** All recent files, most recently opened first. */
    val allRecentFiles: Flow<List<RecentFile>> = recentFileDao.getAll()

    suspend fun getFileByUri(uriString: String): RecentFile? = recentFileDao.getByUri(uriString)

    /**
     * Inserts the file, or replaces the row with the same id or URI. Callers pass the existing id
     * when reopening a file, so its row keeps that id.
     */
    suspend fun saveRecentFile(file: RecentFile) {
        recentFileDao.insert(file)
    }

    suspend fun deleteById(id: Long) {
        recentFileDao.deleteById(id)
    }
}
