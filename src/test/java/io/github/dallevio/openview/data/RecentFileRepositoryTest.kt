/*
 * Exercises RecentFileRepository against a fresh in-memory Room database: rows are saved, listed
 * newest first through the allRecentFiles flow, looked up by URI and deleted by id. The single
 * test follows the order of calls used on reopening a file. The row is first fetched by URI, then
 * saved again with that row's id. The list keeps one entry per URI either way.
 */
package io.github.dallevio.openview.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import io.github.dallevio.openview.data.recent.AppDatabase
import io.github.dallevio.openview.data.recent.RecentFile
import io.github.dallevio.openview.data.recent.RecentFileRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecentFileRepositoryTest {

    /**
     * In memory, so each test instance starts with empty tables. Main-thread queries are allowed
     * so DAO calls made from the test thread are not rejected.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), AppDatabase::class.java
    ).allowMainThreadQueries().build()
    private val repository = RecentFileRepository(db.recentFileDao())

    @After
    fun close() = db.close()

    /**
     * The display name is the URI's last path segment. The id defaults to 0 for a fresh row, and
     * the test passes a stored id when it reopens a file.
     */
    private fun file(uri: String, at: Long, id: Long = 0, position: Int = 0) = RecentFile(
        id = id, displayName = uri.substringAfterLast('/'), uriString = uri, extension = "txt",
        size = 1, lastOpenedAt = at, lastPageOrScrollPosition = position
    )

    @Test
    fun saveInsertsOrReplacesByIdAndUriNewestFirst() = runBlocking {
        repository.saveRecentFile(file("file:///a.txt", at = 100))
        repository.saveRecentFile(file("file:///b.txt", at = 200))
        val a = repository.getFileByUri("file:///a.txt")!!
        // Ordered by lastOpenedAt descending: b at 200 comes before a at 100.
        assertEquals(listOf("b.txt", "a.txt"), repository.allRecentFiles.first().map { it.displayName })

        // Reopening with the kept id replaces the row in place and moves it to the top.
        repository.saveRecentFile(file("file:///a.txt", at = 300, id = a.id, position = 7))
        val rows = repository.allRecentFiles.first()
        assertEquals(listOf("a.txt", "b.txt"), rows.map { it.displayName })
        assertEquals(a.id, rows[0].id)
        assertEquals(7, rows[0].lastPageOrScrollPosition)

        // A new row for a URI already listed replaces the old one instead of adding a second.
        repository.saveRecentFile(file("file:///b.txt", at = 400))
        // b's fresh row at 400 goes first, and the list still holds two entries, one per URI.
        assertEquals(listOf("file:///b.txt", "file:///a.txt"), repository.allRecentFiles.first().map { it.uriString })

        // Deleting by the id kept from the first save removes a's row, so the lookup gives null
        // and one row is left.
        repository.deleteById(a.id)
        assertNull(repository.getFileByUri("file:///a.txt"))
        assertEquals(1, repository.allRecentFiles.first().size)
    }
}
