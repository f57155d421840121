package io.github.dallevio.openview.data.recent

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One opened file. The unique index on [uriString] makes a REPLACE insert of the same URI swap
 * the old row out instead of adding a second one.
 */
@Entity(
    tableName = "recent_files",
    indices = [Index(value = ["uriString"], unique = true)]
)
data class RecentFile(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val displayName: String,
    val uriString: String,
    val extension: String,
    val size: Long,
    val lastOpenedAt: Long,
    val lastPageOrScrollPosition: Int
)
