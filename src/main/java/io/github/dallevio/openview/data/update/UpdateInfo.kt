/*
 * Describes one release: its version name, download URL, expected SHA-256 value, size in bytes and
 * release notes.
 */
package io.github.dallevio.openview.data.update

data class UpdateInfo(
    val versionName: String,
    val downloadUrl: String,
    val expectedSha256: String,
    val sizeBytes: Long,
    val releaseNotes: String,
)
