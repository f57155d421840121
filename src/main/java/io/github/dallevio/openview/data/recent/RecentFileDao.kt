package io.github.dallevio.openview.data.recent

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecentFileDao {

    /** Emits again whenever the table changes, newest first. */
    @Query("SELECT * FROM recent_files ORDER BY lastOpenedAt DESC")
    fun getAll(): Flow<List<RecentFile>>

    @Query("SELECT * FROM recent_files WHERE uriString = :uriString LIMIT 1")
    suspend fun getByUri(uriString: String): RecentFile?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(file: RecentFile)

    @Query("DELETE FROM recent_files WHERE id = :id")
    suspend fun deleteById(id: Long)
}
