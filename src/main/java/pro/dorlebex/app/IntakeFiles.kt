package pro.dorlebex.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

// Stages Share sheet files into an app-private spool, then serves the page's 256 KB
// pulls from the spooled bytes. Limits: at most 10 files, 25 MB per file, and 100 MB
// staged in total per share.
class IntakeFiles(private val ctx: Context) {
    private class Entry(val mime: String, val file: File, val size: Long, val startedAt: Long)
    private val entries = ConcurrentHashMap<String, Entry>()

    private fun dir(): File = File(ctx.cacheDir, SPOOL).also { it.mkdirs() }

    companion object {
        private const val SPOOL = "intake"
        // Age after which untracked spool files are swept.
        private const val STALE_MS = 60 * 60 * 1000L
    }

    /** Copy each shared URI into the spool up to the total limit, content-check
     *  through ShareIntake (a payload that isn't a recognized image is skipped and
     *  its temp file deleted), and return ids. */
    fun stage(uris: List<Uri>): List<ShareIntake.Staged> {
        // The spool is a single-turn zone: any previous share's copies go now.
        dropAll()
        sweep()  // whatever leaked from an orphaned share
        val out = mutableListOf<ShareIntake.Staged>()
        var staged = 0L
        val fileAuthority = "${ctx.packageName}.files"
        for (uri in uris) {
            if (out.size >= ShareIntake.MAX_FILES) break
            if (!ShareIntake.uriAllowed(uri.scheme, uri.authority, fileAuthority)) continue
            val id = UUID.randomUUID().toString()
            val f = File(dir(), "$id.bin")
            val size = try { copyLimited(uri, f, ShareIntake.MAX_FILE_BYTES, ShareIntake.MAX_TOTAL_BYTES - staged) } catch (_: Exception) { -1L }
            val mime = if (size > 0) sniff(f) else null
            if (mime == null) { f.delete(); continue }
            staged += size
            entries[id] = Entry(mime, f, size, System.currentTimeMillis())
            out.add(ShareIntake.Staged(id, mime, size))
        }
        return out
    }

    /** Stream URI to file, never holding more than the copy buffer; stop the moment a
     *  file exceeds its cap or the copy would push the staged total past the total
     *  limit. Returns total bytes, -1 over-limit or when the URI can't be opened. */
    private fun copyLimited(uri: Uri, dest: File, maxFile: Long, maxLeft: Long): Long {
        val cap = minOf(maxFile, maxLeft)
        if (cap <= 0) return -1
        val copied = ctx.contentResolver.openInputStream(uri).use { input ->
            if (input == null) return -1
            FileOutputStream(dest).use { output ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val read = input.read(buf)
                    if (read < 0) break
                    total += read
                    if (total > cap) { total = -1; break }  // over file cap or past the total limit
                    output.write(buf, 0, read)
                }
                total
            }
        }
        if (copied < 0) dest.delete()
        return copied
    }

    /** Read a file's first 16 bytes and run the same magic-byte check ShareIntake uses. */
    private fun sniff(f: File): String? = try {
        f.inputStream().use { ins ->
            val head = ByteArray(16)
            val n = ins.read(head)
            if (n <= 0) null else ShareIntake.sniffImage(head, n)
        }
    } catch (_: Exception) { null }

    /** Base64 of ONE 256 KB chunk: what the page asks for, never the whole file. */
    fun chunk(id: String?, index: Int): String {
        val entry = id?.let { entries[it] } ?: return ""
        if (index < 0 || index >= ShareIntake.chunkCount(entry.size)) return ""
        return try {
            // Read through a seekable handle so each pull touches only its own range.
            val start = index.toLong() * ShareIntake.CHUNK_BYTES
            val len = minOf(ShareIntake.CHUNK_BYTES.toLong(), entry.size - start).toInt()
            RandomAccessFile(entry.file, "r").use { f ->
                val buf = ByteArray(len)
                f.seek(start)
                f.readFully(buf)
                Base64.encodeToString(buf, Base64.NO_WRAP)
            }
        } catch (_: Exception) { "" }
    }

    /** Drop one staged copy and delete its spooled file. */
    fun drop(id: String?) {
        val entry = id?.let { entries.remove(it) } ?: return
        entry.file.delete()
    }

    fun dropAll() {
        for (id in entries.keys.toList()) drop(id)
    }

    /** Delete spooled files no entry still tracks, at once if [orphansNow], else once stale. */
    fun sweep(orphansNow: Boolean = false) {
        val cutoff = System.currentTimeMillis() - STALE_MS
        dir().listFiles()?.forEach { f ->
            val tracked = entries.keys.any { f.name == "$it.bin" }
            // Tracked files are never swept here; they go through drop().
            if (!tracked && (orphansNow || f.lastModified() < cutoff)) f.delete()
        }
    }
}
