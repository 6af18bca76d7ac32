/*
 * Builds a catalog of reference fonts from the app's bundled and downloaded assets plus, on API 29
 * and up, the device's system fonts, and turns a font name and weight into a Typeface. prepare
 * must run first: it stores the application context, parses the bundled face once and rebuilds the
 * bundled list when the set of installed assets changes. Typefaces for each weight are built
 * lazily and shared through one LRU cache, which prepare clears when the font set changes.
 */
package com.torrotix.android.references

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.graphics.fonts.SystemFonts
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.LruCache
import java.nio.channels.FileChannel
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

object ReferenceTypography {
    /**
     * Computed once, on first catalog use. Each parsable system font yields one choice per face
     * name; fonts that fail to parse or build are dropped, and the result is sorted
     * case-insensitively by name.
     */
    private val system: List<ReferenceFontChoice> by lazy {
        if (Build.VERSION.SDK_INT >= 29) {
            val faces = SystemFonts.getAvailableFonts()
                .mapNotNull { font -> runCatching { ReferenceFontFace(font.buffer, font.ttcIndex) to font }.getOrNull() }
            faces.distinctBy { it.first.name }
                .mapNotNull { (face, font) -> runCatching {
                    // Siblings share family and slant, so an italic never stands in for an upright
                    // weight.
                    val siblings = faces.filter { it.first.family == face.family && it.second.style.slant == font.style.slant }
                    // A static face takes the span of its siblings' weights as its range; siblings
                    // at 300, 400 and 700 give 300..700.
                    val weightAxis = face.weightAxis ?: (siblings.minOf { it.second.style.weight }.toFloat()..siblings.maxOf { it.second.style.weight }.toFloat())
                    fun build(weight: Float) = weightAxis.let { range ->
                        val target = weight.coerceIn(range.start, range.endInclusive)
                        // A static weight may live in a neighboring Android entry of the same family.
                        val nativeFont = if (face.weightAxis == null) siblings.minBy { kotlin.math.abs(it.second.style.weight - target) }.second else font
                        val platformFont = if (face.weightAxis != null) Font.Builder(nativeFont).setFontVariationSettings("'wght' $target").build()
                        else nativeFont
                        // Characters this font lacks fall back to the platform sans-serif.
                        Typeface.CustomFallbackBuilder(FontFamily.Builder(platformFont).build())
                            .setSystemFallback("sans-serif").build()
                    }
                    ReferenceFontChoice(
                        face.name, build(font.style.weight.toFloat()),
                        face::supports, face.family, weightAxis,
                        { weight -> cached(face.name, weight) { build(weight) } },
                        { if (face.weightAxis != null) it.coerceIn(weightAxis.start, weightAxis.endInclusive)
                        else siblings.minBy { sibling -> abs(sibling.second.style.weight - it) }.second.style.weight.toFloat() })
                }.getOrNull() }
                .sortedBy { it.name.lowercase(Locale.ROOT) }
        } else emptyList()
    }
    /**
     * Parsed once and kept across later prepare calls.
     */
    private var regularFace: ReferenceFontFace? = null
    @Volatile private var bundled: List<ReferenceFontChoice> = emptyList()
    @Volatile private var applicationContext: Context? = null
    /**
     * Every access locks the cache, so lookup and insert happen as one step.
     */
    private val weightedTypefaces = LruCache<String, Typeface>(32)
    private var loadedSignature: List<String> = emptyList()

    private fun cached(name: String, weight: Float, build: () -> Typeface): Typeface =
        synchronized(weightedTypefaces) {
            val key = "$name:$weight"
            weightedTypefaces.get(key) ?: build().also { weightedTypefaces.put(key, it) }
        }

    @Synchronized
    fun prepare(context: Context) {
        applicationContext = context.applicationContext
        val application = applicationContext!!
        ReferenceFontDownloads.prepare(application)
        val installed = ReferenceFontDownloads.assets.filter { ReferenceFontDownloads.available(application, it) }
        // Installing or removing a download changes the hashes and forces a rebuild; a repeat call
        // with the same set returns early and keeps the cache.
        val signature = listOf(application.noBackupFilesDir.path) + installed.map { it.sha256 }
        if (signature == loadedSignature) return
        // single throws unless exactly one asset is marked bundled.
        val bundledAsset = ReferenceFontDownloads.assets.single { it.bundled }
        if (regularFace == null) {
            val bytes = application.assets.openFd(bundledAsset.file).use { descriptor ->
                ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(descriptor.fileDescriptor)).use { input ->
                    input.channel.map(FileChannel.MapMode.READ_ONLY, descriptor.startOffset, descriptor.length)
                }
            }
            val face = ReferenceFontFace(bytes, 0)
            // Fails prepare if the packaged file does not match its declared name, family, weight
            // or axis.
            require(face.name == bundledAsset.name && face.family == bundledAsset.family &&
                face.weight == bundledAsset.weight && face.weightAxis == bundledAsset.weightAxis)
            regularFace = face
        }
        // Drop typefaces built for the previous font set.
        synchronized(weightedTypefaces) { weightedTypefaces.evictAll() }
        // Each choice's 400 typeface is built eagerly, which needs applicationContext set above;
        // if this throws, loadedSignature is not updated, so the next prepare retries.
        bundled = installed.map { named ->
            val face = requireNotNull(if (named.bundled) regularFace else ReferenceFontDownloads.face(application, named))
            ReferenceFontChoice(
                named.name, officialTypeface(named, 400f), face::supports, named.family,
                ReferenceFontDownloads.weightRange(named),
                { weight -> officialTypeface(named, weight) },
                { ReferenceFontDownloads.resolveWeight(named, it) })
        }
        loadedSignature = signature
    }

    private fun officialTypeface(font: ReferenceFontAsset, weight: Float): Typeface {
        val context = requireNotNull(applicationContext) { "Prepare reference fonts before use / 请先准备图纸字体" }
        // The asset required for this name and weight is the one checked and loaded, and a missing
        // one throws before any cache lookup.
        val exact = requireNotNull(ReferenceFontDownloads.requiredAsset(font.name, weight))
        if (!ReferenceFontDownloads.available(context, exact)) throw MissingReferenceFontException(exact)
        val resolved = ReferenceFontDownloads.resolveWeight(font, weight)
        // Keyed by the resolved weight, so requests that resolve alike share one typeface.
        return cached(font.name, resolved) {
            val typeface = if (exact.bundled) Typeface.Builder(context.assets, exact.file)
            else {
                val file = ReferenceFontDownloads.installedFile(context, exact) ?: throw MissingReferenceFontException(exact)
                Typeface.Builder(file)
            }
            if (exact.weightAxis != null) typeface.setFontVariationSettings("'wght' $resolved")
            typeface.build()
        }
    }

    /**
     * Bundled and downloaded choices come first, so they win over a system font of the same name.
     */
    fun catalog(): List<ReferenceFontChoice> = (bundled + system).distinctBy { it.name }
    fun catalogForText(
        text: String,
        available: List<ReferenceFontChoice> = catalog(),
    ): List<ReferenceFontChoice> =
        if (text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }) {
            available.filter { it.supports("中文汉字") }
        } else available

    fun quickChoices(text: String, recent: List<String> = emptyList()): List<ReferenceFontChoice> {
        val candidates = (catalog() + ReferenceFontChoice(
            "__system__", Typeface.DEFAULT, { true }, "__system__", 100f..900f))
            .filter { it.supports(text.takeIf { sample -> sample.isNotBlank() } ?: "Aa 123") }
        val preferred = listOf(
            "NotoSerifSC-ExtraLight", "LXGWWenKaiLite-Regular", "NotoSansCJKsc-Regular",
            "NotoSerifCJKsc-Regular", "Roboto-Regular", "NotoSerif-Regular",
            "DroidSansMono", "ComingSoon", "__system__")
        // Recent names outrank preferred ones; matching ignores case, unknown names are dropped,
        // and only the first choice per family survives, so a recent font hides preferred fonts of
        // its family.
        return (recent + preferred)
            .mapNotNull { name -> candidates.firstOrNull { it.name.equals(name, ignoreCase = true) } }
            .distinctBy { it.family }
    }

    fun choice(name: String?): ReferenceFontChoice? =
        name?.let { selected -> catalog().firstOrNull { it.name.equals(selected, ignoreCase = true) } }
    fun missingAsset(name: String?, weight: Float): ReferenceFontAsset? =
        ReferenceFontDownloads.requiredAsset(name, weight)?.let { requirement ->
            requirement.takeUnless {
                it.bundled || applicationContext?.let { context -> ReferenceFontDownloads.available(context, requirement) } == true
            }
        }
    /**
     * Only text marks need fonts; an asset needed by several marks is listed once.
     */
    fun missingAssets(marks: List<ReferenceMark>): List<ReferenceFontAsset> = marks.filter {
        it.kind == MarkKind.TEXT
    }.mapNotNull { missingAsset(it.fontName, it.fontWeight) }.distinct()
    fun valid(mark: ReferenceMark): Boolean {
        // No font name means the default font, which is always accepted.
        if (mark.fontName == null) return true
        ReferenceFontDownloads.requiredAsset(mark.fontName, mark.fontWeight)?.let { requirement ->
            val context = applicationContext ?: return false
            if (!ReferenceFontDownloads.available(context, requirement)) return false
            val face = if (requirement.bundled) regularFace else ReferenceFontDownloads.face(context, requirement)
            return face?.supports(mark.text) == true
        }
        // Names with no official asset must be in the catalog and cover the text.
        val font = choice(mark.fontName) ?: return false
        return font.supports(mark.text)
    }

    /**
     * Tries an official asset, then a catalog choice, then a generic family for design; the first
     * two can throw when a font is missing or prepare has not run.
     */
    fun typeface(design: ReferenceFontDesign, weight: Float, name: String? = null): Typeface {
        ReferenceFontDownloads.asset(name)?.let { return officialTypeface(it, weight) }
        choice(name)?.let { return it.atWeight(weight) }
        val base = Typeface.create(
            when (design) { ReferenceFontDesign.SYSTEM -> "sans-serif"
                ReferenceFontDesign.SERIF -> "serif"
                ReferenceFontDesign.ROUNDED -> "casual"
                ReferenceFontDesign.MONOSPACED -> "monospace" }, Typeface.NORMAL)
        // From API 28 the weight is rounded and clamped, so 349.6 becomes 350 and 1000 becomes
        // 900; older versions only switch to bold from 550 upward.
        return if (Build.VERSION.SDK_INT >= 28) Typeface.create(base, weight.roundToInt().coerceIn(100, 900), false)
        else Typeface.create(base, if (weight >= 550f) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * If typeface throws, the paint keeps its previous typeface.
     */
    fun apply(paint: Paint, design: ReferenceFontDesign, weight: Float, name: String? = null) {
        paint.typeface = typeface(design, weight, name)
    }
}
