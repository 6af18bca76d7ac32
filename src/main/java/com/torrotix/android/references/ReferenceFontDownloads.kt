/*
 * Keeps a fixed catalogue of reference fonts, one bundled and the rest fetched on demand, and
 * records which downloaded files have passed verification. A download streams over HTTPS into a
 * uniquely named partial file while hashing it. It checks the byte count, SHA-256 and the font's
 * own name, family and weight, then atomically moves the file into place and records a snapshot in
 * the verified map. prepare re-validates files already on disk, and available compares that
 * snapshot with the file's current path, length and modification time. A coroutine Mutex
 * serialises downloads and cleanup, while the verified map is guarded by its own monitor for
 * non-suspending callers.
 */
package com.torrotix.android.references

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** 可选开放字体只能通过固定版本路径获取并经校验和验证；取消或校验失败都不会提升为可用资源。 */
object ReferenceFontDownloads {
    private const val ORIGIN = "files.example"
    /**
     * 26 MiB, i.e. 27,262,976 bytes; every catalogue size below stays under it, the largest being
     * 25,125,512.
     */
    private const val MAX_FONT_BYTES = 26L * 1024L * 1024L
    private const val NOTO_COMMIT = "a4c0b21f839d7ac65a7d8b49eb81bddd110774a3"
    private const val WENKAI_COMMIT = "3bca1fc0a0e00f6627f4c8bee60ef07778ab1820"
    // 仅 LXGWWenKaiLite-Regular 随应用内置，其余字重按需下载。
    val assets =
        listOf(
            ReferenceFontAsset(
                file = "NotoSerifSC.ttf",
                name = "NotoSerifSC-ExtraLight",
                family = "Noto Serif SC",
                bytes = 25_125_512L,
                sha256 = "050080d9255a86808f2945bffac582b31ef32bc36411ce29563b4961670c66f9",
                url = "https://$ORIGIN/fonts/noto-serif-sc/$NOTO_COMMIT/NotoSerifSC.ttf",
                weight = 200f,
                weightAxis = 200f..900f,
            ),
            ReferenceFontAsset(
                file = "LXGWWenKaiLite-Light.ttf",
                name = "LXGWWenKaiLite-Light",
                family = "LXGW WenKai Lite",
                bytes = 15_670_668L,
                sha256 = "36aea9aea4d6029d89ba7665e147bdc78a7485088c03e6dd300055256ce99563",
                url = "https://$ORIGIN/fonts/lxgw-wenkai-lite/$WENKAI_COMMIT/LXGWWenKaiLite-Light.ttf",
                weight = 300f,
            ),
            ReferenceFontAsset(
                file = "LXGWWenKaiLite-Regular.ttf",
                name = "LXGWWenKaiLite-Regular",
                family = "LXGW WenKai Lite",
                bytes = 13_949_472L,
                sha256 = "f799a538a3355877e597a0ae04050e897932c9ae7689eb9227c2953c5dd549ea",
                url = "https://$ORIGIN/fonts/lxgw-wenkai-lite/$WENKAI_COMMIT/LXGWWenKaiLite-Regular.ttf",
                weight = 400f,
                bundled = true,
            ),
            ReferenceFontAsset(
                file = "LXGWWenKaiLite-Medium.ttf",
                name = "LXGWWenKaiLite-Medium",
                family = "LXGW WenKai Lite",
                bytes = 13_801_408L,
                sha256 = "9282063131640c9558a102560cf6d6f8ecc4bb441e74f2bcff032ce4786238d0",
                url = "https://$ORIGIN/fonts/lxgw-wenkai-lite/$WENKAI_COMMIT/LXGWWenKaiLite-Medium.ttf",
                weight = 500f,
            ),
        )
    val optionalAssets = assets.filterNot { it.bundled }
    private val interruptedDownloadName =
        Regex(
            "\\.(?:${optionalAssets.joinToString("|") { Regex.escape(it.file) }})\\.[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}\\.partial"
        )
    /**
     * Keyed by asset file name; entries are written only for optional assets, by prepare and
     * download, and always read and written inside synchronized(verified).
     */
    private val verified = mutableMapOf<String, Verified>()
    /**
     * Not reentrant: download holds it for the whole transfer, so prepare's tryLock fails when
     * called from inside download.
     */
    private val downloads = Mutex()

    /**
     * Case-insensitive; a null or unknown name yields null.
     */
    fun asset(name: String?) = assets.firstOrNull { it.name.equals(name, ignoreCase = true) }

    /**
     * An asset with a weight axis is returned as is; otherwise the family member with the nearest
     * weight wins, and ties go to the earlier catalogue entry. Example: LXGW WenKai Lite at 350 is
     * 50 from both 300 and 400, so Light is returned. The NaN/infinity check runs only for known
     * names.
     */
    fun requiredAsset(name: String?, weight: Float): ReferenceFontAsset? {
        val exact = asset(name)
        if (exact != null) {
            require(!weight.isNaN() && !weight.isInfinite()) { "Invalid font weight / 字重无效" }
            if (exact.weightAxis != null) return exact
            return assets.filter { it.family == exact.family }.minBy { abs(it.weight - weight) }
        }
        return null
    }

    /**
     * For a fixed-weight family this spans its members, e.g. LXGW WenKai Lite gives 300f..500f.
     */
    fun weightRange(spec: ReferenceFontAsset) =
        spec.weightAxis ?: assets.filter { it.family == spec.family }.let { it.minOf(ReferenceFontAsset::weight)..it.maxOf(ReferenceFontAsset::weight) }

    /**
     * Variable fonts clamp (Noto Serif SC at 950 becomes 900); fixed families snap to the nearest
     * member's weight. requireNotNull throws if the spec's name is not in the catalogue.
     */
    fun resolveWeight(spec: ReferenceFontAsset, weight: Float): Float {
        val axis = spec.weightAxis
        if (axis != null) return weight.coerceIn(axis.start, axis.endInclusive)
        return requireNotNull(requiredAsset(spec.name, weight)).weight
    }

    /**
     * Returns the catalogue's own instance, compared with ==, so later lookups cannot be steered
     * by a caller-built asset; no match, or more than one, throws.
     */
    private fun canonical(spec: ReferenceFontAsset) =
        assets.singleOrNull { it == spec }
            ?: throw IllegalArgumentException("Unknown font resource / 未知字体资源")

    /**
     * The expected hash is part of the file name, so a catalogue entry with a different hash maps
     * to a different path.
     */
    private fun destination(context: Context, spec: ReferenceFontAsset) =
        File(File(context.noBackupFilesDir, "reference-fonts"), "${spec.sha256}-${spec.file}")

    @Throws(IOException::class)
    private fun cleanInterruptedDownloads(context: Context) {
        val directory = File(context.noBackupFilesDir, "reference-fonts")
        // A missing directory simply means nothing has been downloaded yet.
        if (!Files.exists(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) return
        // NOFOLLOW_LINKS makes a symlink here count as not a directory, which is reported as an
        // error.
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Unable to access font storage. Retry. / 无法访问字体存储，请重试。")
        }
        val entries =
            directory.listFiles()
                ?: throw IOException("Unable to read font storage. Retry. / 无法读取字体存储，请重试。")
        for (entry in entries) {
            if (!interruptedDownloadName.matches(entry.name)) continue
            try {
                val attributes =
                    Files.readAttributes(
                        entry.toPath(),
                        BasicFileAttributes::class.java,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                // With NOFOLLOW_LINKS a symlink is never reported as a regular file, so matching
                // links and directories are left in place.
                if (attributes.isRegularFile && !attributes.isSymbolicLink) Files.delete(entry.toPath())
            } catch (cause: IOException) {
                throw IOException(
                    "Unable to clean an interrupted font download. Retry. / 无法清理中断的字体下载，请重试。",
                    cause,
                )
            }
        }
    }

    /**
     * No hashing happens here: a downloaded font counts only while the recorded snapshot still
     * matches the file on disk. A replaced or truncated file reads as unavailable until prepare
     * re-validates it.
     */
    fun available(context: Context, spec: ReferenceFontAsset): Boolean {
        val canonical = canonical(spec)
        if (canonical.bundled) return true
        val file = destination(context, canonical)
        return synchronized(verified) {
            verified[canonical.file].let { value ->
                value != null && value.path == file.path && file.isFile &&
                    value.length == file.length() && value.modified == file.lastModified()
            }
        }
    }

    /**
     * Only text marks need fonts; unknown font names drop out, and distinct lists each asset once.
     */
    fun missingAssets(context: Context, marks: List<ReferenceMark>) = marks.asSequence()
        .filter { it.kind == MarkKind.TEXT }
        .mapNotNull { requiredAsset(it.fontName, it.fontWeight) }
        .distinct()
        .filterNot { available(context, it) }
        .toList()

    internal fun installedFile(context: Context, spec: ReferenceFontAsset) =
        if (spec.bundled || !available(context, spec)) null else destination(context, spec)

    /**
     * Bundled assets pass available but never have a map entry, so this returns null for them.
     */
    internal fun face(context: Context, spec: ReferenceFontAsset) =
        if (!available(context, spec)) null else synchronized(verified) { verified[spec.file]?.face }

    @Throws(IOException::class)
    internal fun prepare(context: Context) {
        // Cleanup is skipped rather than waited for while a download is running, since it would
        // delete that download's partial file.
        if (downloads.tryLock()) {
            try {
                cleanInterruptedDownloads(context)
            } finally {
                downloads.unlock()
            }
        }
        optionalAssets.forEach {
            if (!available(context, it)) {
                val file = destination(context, it)
                // runCatching turns every failure, including size, hash or identity mismatches and
                // I/O errors, into "not available".
                val face = runCatching { validate(file, it) }.getOrNull()
                synchronized(verified) {
                    if (face == null) verified.remove(it.file)
                    else {
                        verified[it.file] = Verified(file.path, file.length(), file.lastModified(), face)
                    }
                }
            }
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun validate(file: File, spec: ReferenceFontAsset): ReferenceFontFace {
        // Size is checked before hashing so a wrong-sized file is rejected without reading it.
        require(file.isFile && file.length() == spec.bytes && spec.bytes <= MAX_FONT_BYTES) {
            "Font size differs / 字体大小不符"
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // The mask maps negative bytes to 0..255, e.g. -1 becomes "ff", giving the lowercase hex
        // used in the catalogue.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(actual == spec.sha256) { "Font integrity check failed / 字体完整性校验失败" }
        return readFace(file, spec)
    }

    @Throws(IOException::class)
    private fun readFace(file: File, spec: ReferenceFontAsset): ReferenceFontFace {
        // Maps exactly the expected byte count read-only; a FileChannel mapping stays valid after
        // the channel is closed.
        val face =
            file.inputStream().channel.use { channel ->
                val bytes =
                    channel.map(FileChannel.MapMode.READ_ONLY, 0, spec.bytes)
                ReferenceFontFace(bytes, 0)
            }
        // Rejects a file whose hash matched but whose parsed name, family, weight or axis
        // disagrees with the catalogue entry.
        require(
            face.name == spec.name &&
                face.family == spec.family &&
                face.weight == spec.weight &&
                face.weightAxis == spec.weightAxis
        ) {
            "Font identity differs / 字体身份不符"
        }
        return face
    }

    suspend fun download(
        context: Context,
        spec: ReferenceFontAsset,
        onProgress: (Long, Long) -> Unit = { _, _ -> },
    ) {
        val requested = canonical(spec)
        require(!requested.bundled) { "This font is bundled / 此字体已内置" }
        withContext(Dispatchers.IO) {
            downloads.withLock {
                // Stops before touching storage if the caller was cancelled while waiting for the
                // lock.
                currentCoroutineContext().ensureActive()
                // Called directly because prepare's tryLock cannot succeed while this coroutine
                // holds the mutex.
                cleanInterruptedDownloads(context)
                prepare(context)
                // Another call or an earlier session may already have produced a valid file;
                // progress is then reported as complete.
                if (available(context, requested)) {
                    ReferenceTypography.prepare(context)
                    onProgress(requested.bytes, requested.bytes)
                    return@withContext
                }
                val url = URL(requested.url)
                // Port -1 means none was given in the URL, so only the default HTTPS port is
                // accepted.
                require(url.protocol == "https" && url.host == ORIGIN && url.port in listOf(-1, 443) && url.userInfo == null)
                val target = destination(context, requested)
                val directory = target.parentFile!!
                if (!directory.isDirectory && !directory.mkdirs()) {
                    throw IllegalStateException("Unable to create font storage / 无法创建字体存储目录")
                }
                // This name matches interruptedDownloadName, so a crash mid-transfer leaves a file
                // that later cleanup removes.
                val partial = File(directory, ".${requested.file}.${UUID.randomUUID()}.partial")
                var connection: HttpsURLConnection? = null
                try {
                    connection =
                        (url.openConnection() as HttpsURLConnection).apply {
                            requestMethod = "GET"
                            // Redirects are not followed; any 3xx response fails the 200 check
                            // below.
                            instanceFollowRedirects = false
                            useCaches = false
                            connectTimeout = 15_000
                            readTimeout = 15_000
                            // Requests the raw bytes so the counted length and hash refer to the
                            // font file itself.
                            setRequestProperty("Accept-Encoding", "identity")
                        }
                    if (connection.responseCode != 200) {
                        throw IOException(
                            "Font download failed (${connection.responseCode}). Retry. / 字体下载失败（${connection.responseCode}），请重试。"
                        )
                    }
                    val length = connection.contentLengthLong
                    // An unknown length (-1) is allowed; the byte limit is then enforced while
                    // streaming.
                    require(length < 0 || length == requested.bytes) { "Download size differs / 下载大小不符" }
                    val encoding = connection.contentEncoding
                    require(encoding.isNullOrEmpty() || encoding.equals("identity", true)) {
                        "Unexpected font encoding / 字体响应编码不符"
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var written = 0L
                    var lastReported = 0L
                    onProgress(written, requested.bytes)
                    connection.inputStream.use { input ->
                        partial.outputStream().use { output ->
                            val buffer = ByteArray(65536)
                            while (true) {
                                // Cancellation is checked per buffer; the resulting exception runs
                                // the finally block, which deletes the partial file.
                                currentCoroutineContext().ensureActive()
                                val read = input.read(buffer)
                                if (read < 0) break
                                written += read
                                // Fails on the first chunk past the expected size instead of after
                                // the whole body.
                                require(written <= requested.bytes && written <= MAX_FONT_BYTES) { "Download exceeds expected size / 下载超出预期大小" }
                                output.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                val now = SystemClock.elapsedRealtime()
                                // Throttles callbacks to one per 100 ms; lastReported starts at 0,
                                // so the first chunk always reports.
                                if (now - lastReported >= 100L) {
                                    lastReported = now
                                    onProgress(written, requested.bytes)
                                }
                            }
                            // Forces the data to disk before the rename so the final file is never
                            // left partly written.
                            output.fd.sync()
                        }
                    }
                    require(written == requested.bytes) { "Font download incomplete / 字体下载不完整" }
                    val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
                    require(actual == requested.sha256) { "Font integrity check failed / 字体完整性校验失败" }
                    val face = readFace(partial, requested)
                    // Last cancellation point: after the move the font is installed and is
                    // recorded as verified.
                    currentCoroutineContext().ensureActive()
                    // Source and target share a directory, so the rename can be atomic and readers
                    // never see a half-written target.
                    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                    synchronized(verified) {
                        // The snapshot is taken from the moved file so that available() matches
                        // it.
                        verified[requested.file] = Verified(target.path, target.length(), target.lastModified(), face)
                    }
                    ReferenceTypography.prepare(context)
                    onProgress(requested.bytes, requested.bytes)
                } finally {
                    connection?.disconnect()
                    // After a successful move this deletes nothing; on any failure it removes the
                    // leftover partial file.
                    partial.delete()
                }
            }
        }
    }

    /**
     * A snapshot of the file as verified, together with its parsed face; available() compares it
     * with the file on disk.
     */
    private data class Verified(
        val path: String,
        val length: Long,
        val modified: Long,
        val face: ReferenceFontFace,
    )
}
