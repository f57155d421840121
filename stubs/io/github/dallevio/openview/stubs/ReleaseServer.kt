// Stand-in for the release host's latest-release API (GitHub-releases-shaped JSON), for runs and
// tests where the real host can't be reached. Everything it answers is computed from a folder.
package io.github.dallevio.openview.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Serves `GET /repos/dallevio/openview/releases/latest` from the first `*.apk` in [folder]
 * (name, size, SHA-256 of the file; `body` is `notes.txt` when present) and `GET /download/<name>`
 * with that file. The folder is read on every request.
 */
class ReleaseServer(private val folder: File, private val version: String, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** When set, a download sends the first half of the file, then waits for this (at most 30 s). */
    @Volatile var downloadGate: CountDownLatch? = null

    init {
        server.createContext(LATEST_PATH) { exchange ->
            if (exchange.requestMethod != "GET" || exchange.requestURI.path != LATEST_PATH) {
                exchange.reply(404, "text/plain", "not found".toByteArray())
            } else {
                exchange.reply(200, "application/json", latestReleaseJson().toByteArray())
            }
        }
        server.createContext(DOWNLOAD_PREFIX) { exchange ->
            val name = URLDecoder.decode(exchange.requestURI.rawPath.removePrefix(DOWNLOAD_PREFIX), "UTF-8")
            val file = File(folder, name)
            if (exchange.requestMethod != "GET" || name.contains('/') || !file.isFile) {
                exchange.reply(404, "text/plain", "not found".toByteArray())
            } else {
                exchange.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
                exchange.sendResponseHeaders(200, file.length())
                val gate = downloadGate
                exchange.responseBody.use { out ->
                    if (gate == null) file.inputStream().use { it.copyTo(out) } else {
                        val bytes = file.readBytes()
                        out.write(bytes, 0, bytes.size / 2)
                        out.flush()
                        gate.await(30, TimeUnit.SECONDS)
                        out.write(bytes, bytes.size / 2, bytes.size - bytes.size / 2)
                    }
                }
            }
        }
    }

    fun start(): ReleaseServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun latestReleaseJson(): String {
        // Only the first .apk by name becomes the single asset, and a folder without one still
        // gets a 200 reply with an empty assets list, whereas GitHub lists every asset uploaded to
        // the release.
        val apk = folder.listFiles { f -> f.isFile && f.name.endsWith(".apk") }?.minByOrNull { it.name }
        val notes = File(folder, "notes.txt").takeIf { it.isFile }?.readText() ?: ""
        val assets = if (apk == null) "" else """{"name":${quote(apk.name)},""" +
            """"browser_download_url":${quote("$baseUrl$DOWNLOAD_PREFIX" + URLEncoder.encode(apk.name, "UTF-8").replace("+", "%20"))},""" +
            """"size":${apk.length()},"digest":${quote("sha256:" + sha256Hex(apk))}}"""
        // The reply holds only tag_name, body and assets, while GitHub's release object also
        // carries fields such as id, name, html_url and published_at; the tag is always "v"
        // followed by the given version.
        return """{"tag_name":${quote("v$version")},"body":${quote(notes)},"assets":[$assets]}"""
    }

    private fun HttpExchange.reply(code: Int, type: String, bytes: ByteArray) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    companion object {
        const val LATEST_PATH = "/repos/dallevio/openview/releases/latest"
        const val DOWNLOAD_PREFIX = "/download/"

        fun sha256Hex(file: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        private fun quote(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c < ' ' -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }
    }
}

/** Usage: ReleaseServer <folder> <version> [port, 0 = any]. Runs until killed. */
fun main(args: Array<String>) {
    require(args.size >= 2) { "usage: ReleaseServer <folder> <version> [port]" }
    val server = ReleaseServer(File(args[0]), args[1], args.getOrNull(2)?.toInt() ?: 0).start()
    println("Release server: ${server.baseUrl}")
    println("-Dopenview.releaseHost=${server.baseUrl}")
    Thread.currentThread().join()
}
