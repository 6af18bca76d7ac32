/*
 * Turns an image URI into recognized text. decode loads a bitmap whose longest side fits a size
 * limit and applies EXIF rotation. detectInitialBoundary suggests a crop quadrilateral from
 * luminance contrast. cropPerspective warps a chosen quadrilateral into an upright rectangle,
 * storePrepared writes that result to the cache as a file URI, and recognize decodes a URI again
 * and runs offline OCR on it. Boundaries are fractions of width and height, so a boundary found on
 * a reduced analysis copy applies unchanged to the full-size bitmap; the object keeps no state
 * between calls.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import androidx.exifinterface.media.ExifInterface
import com.brirerex.ocr.EngineConfig
import com.brirerex.ocr.PaddleOCR
import com.brirerex.ocr.PaddleOCRConfig
import com.brirerex.ocr.util.OpenCVUtils
import java.io.File
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object OcrImageProcessor {
    /**
     * The longest side is kept within maximumDimension, e.g. 4000x3000 with 2400 gives scale 0.6
     * and a 2400x1800 target on API 28+, while older APIs reach the limit by power-of-two sampling
     * and then rotate by hand.
     */
    fun decode(context: Context, uri: Uri, maximumDimension: Int = 2400): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                val current = maxOf(info.size.width, info.size.height)
                if (current > maximumDimension) {
                    val scale = maximumDimension.toFloat() / current
                    decoder.setTargetSize(
                        (info.size.width * scale).toInt(),
                        (info.size.height * scale).toInt(),
                    )
                }
                // A software bitmap keeps its pixels in readable memory, which getPixels in
                // detectInitialBoundary and drawing onto a software Canvas require.
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
            }
        }

        // The first pass reads only the dimensions without allocating pixels; each pass opens a
        // new stream because decoding consumes the previous one.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(input, null, bounds)
        }
        var sampleSize = 1
        // The sample size doubles until the longest side fits, e.g. 5000 px with 2400 tries 5000,
        // 2500, then 1250, ending at 4.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maximumDimension) {
            sampleSize *= 2
        }
        val decoded = context.contentResolver.openInputStream(uri).use { input ->
            BitmapFactory.decodeStream(
                input,
                null,
                BitmapFactory.Options().apply { inSampleSize = sampleSize },
            )
        } ?: error("Unable to decode image")
        // The rotation comes from a third stream, and a null stream counts as no rotation.
        val orientation = context.contentResolver.openInputStream(uri).use { input ->
            input?.let { ExifInterface(it).rotationDegrees } ?: 0
        }
        if (orientation == 0) return decoded
        val matrix = Matrix().apply { postRotate(orientation.toFloat()) }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
    }

    /**
     * Analysis runs on a copy at most 480 wide with height coerced to 1..480, e.g. 3000x4000
     * becomes 480x480 after the clamp; each axis scales linearly, so fractions of the copy still
     * match fractions of the source.
     */
    fun detectInitialBoundary(source: Bitmap): OcrCropBoundary {
        val analysisWidth = minOf(source.width, 480)
        val analysisHeight = (source.height.toFloat() * analysisWidth / source.width)
            .toInt()
            .coerceIn(1, 480)
        val analysis = if (analysisWidth != source.width || analysisHeight != source.height) {
            Bitmap.createScaledBitmap(source, analysisWidth, analysisHeight, true)
        } else {
            source
        }
        return try {
            val pixels = IntArray(analysisWidth * analysisHeight)
            analysis.getPixels(pixels, 0, analysisWidth, 0, 0, analysisWidth, analysisHeight)
            fun luminance(color: Int): Int {
                val red = color shr 16 and 0xff
                val green = color shr 8 and 0xff
                val blue = color and 0xff
                // Integer weighted sum with weights summing to 1000, so pure white gives
                // 255*1000/1000 = 255 and results stay within 0..255.
                return (red * 299 + green * 587 + blue * 114) / 1000
            }

            // The background level is the median luminance of the four corner patches.
            val sample = max(2, minOf(analysisWidth, analysisHeight) / 18)
            // The patch side is at least 2 pixels, e.g. a 480x360 copy gives 360/18 = 20, so 1600
            // samples are collected from the four corners.
            val edgeLuminances = ArrayList<Int>(sample * sample * 4)
            repeat(sample) { y ->
                repeat(sample) { x ->
                    edgeLuminances += luminance(pixels[y * analysisWidth + x])
                    edgeLuminances += luminance(pixels[y * analysisWidth + analysisWidth - 1 - x])
                    edgeLuminances += luminance(pixels[(analysisHeight - 1 - y) * analysisWidth + x])
                    edgeLuminances += luminance(
                        pixels[(analysisHeight - 1 - y) * analysisWidth + analysisWidth - 1 - x],
                    )
                }
            }
            edgeLuminances.sort()
            // With an even count this picks the upper of the two middle values.
            val backgroundLuminance = edgeLuminances[edgeLuminances.size / 2]
            // A pixel belongs to the content when its luminance differs from the background by at
            // least this many levels out of 255.
            val threshold = 38
            // Bounding box of all pixels that stand out from the background.
            var left = analysisWidth
            var top = analysisHeight
            var right = -1
            var bottom = -1
            for (y in 0 until analysisHeight) {
                for (x in 0 until analysisWidth) {
                    val distance = abs(luminance(pixels[y * analysisWidth + x]) - backgroundLuminance)
                    if (distance >= threshold) {
                        left = min(left, x)
                        top = min(top, y)
                        right = max(right, x)
                        bottom = max(bottom, y)
                    }
                }
            }
            val detectedWidth = right - left + 1
            val detectedHeight = bottom - top + 1
            // Falls back when no pixel passed the threshold (right is still -1) or the box is
            // tiny, e.g. 480x360 needs at least 1440 pixels, so a 30x40 box falls back.
            if (right < 0 || detectedWidth * detectedHeight < analysisWidth * analysisHeight / 120) {
                return fullBoundary()
            }
            // Margins take the larger of a share of the box and a share of the image, e.g. a
            // 200-wide box in 480 gives max(60, 24) = 60 pixels on each side.
            val horizontalMargin = max((detectedWidth * 0.30f).toInt(), (analysisWidth * 0.05f).toInt())
            val verticalMargin = max((detectedHeight * 0.18f).toInt(), (analysisHeight * 0.04f).toInt())
            val expandedLeft = (left - horizontalMargin).coerceAtLeast(0).toFloat() / analysisWidth
            val expandedTop = (top - verticalMargin).coerceAtLeast(0).toFloat() / analysisHeight
            // Adding 1 turns the last marked column into an exclusive edge, so a box touching the
            // right border maps to exactly 1.0 before the 0.98 cap.
            val expandedRight = (right + 1 + horizontalMargin).coerceAtMost(analysisWidth).toFloat() / analysisWidth
            val expandedBottom = (bottom + 1 + verticalMargin).coerceAtMost(analysisHeight).toFloat() / analysisHeight
            val expanded = OcrCropBoundary(
                topLeft = NormalizedCropPoint(expandedLeft, expandedTop),
                topRight = NormalizedCropPoint(expandedRight, expandedTop),
                bottomRight = NormalizedCropPoint(expandedRight, expandedBottom),
                bottomLeft = NormalizedCropPoint(expandedLeft, expandedBottom),
            )
            // The result never extends past the default full boundary.
            OcrCropBoundary(
                topLeft = NormalizedCropPoint(
                    expanded.topLeft.x.coerceAtLeast(0.02f),
                    expanded.topLeft.y.coerceAtLeast(0.02f),
                ),
                topRight = NormalizedCropPoint(
                    expanded.topRight.x.coerceAtMost(0.98f),
                    expanded.topRight.y.coerceAtLeast(0.02f),
                ),
                bottomRight = NormalizedCropPoint(
                    expanded.bottomRight.x.coerceAtMost(0.98f),
                    expanded.bottomRight.y.coerceAtMost(0.98f),
                ),
                bottomLeft = NormalizedCropPoint(
                    expanded.bottomLeft.x.coerceAtLeast(0.02f),
                    expanded.bottomLeft.y.coerceAtMost(0.98f),
                ),
            )
        } finally {
            // Only the scaled copy is recycled; source belongs to the caller and stays usable.
            if (analysis !== source) analysis.recycle()
        }
    }

    /**
     * Inset 2% on every side, the same limits that detectInitialBoundary applies to its own
     * result.
     */
    private fun fullBoundary(): OcrCropBoundary = OcrCropBoundary(
        topLeft = NormalizedCropPoint(0.02f, 0.02f),
        topRight = NormalizedCropPoint(0.98f, 0.02f),
        bottomRight = NormalizedCropPoint(0.98f, 0.98f),
        bottomLeft = NormalizedCropPoint(0.02f, 0.98f),
    )

    /**
     * Output size is the longer of each pair of opposite edges in source pixels, e.g. corners at x
     * 0.1 and 0.9 on a 1000-wide bitmap give an 800-pixel top edge.
     */
    fun cropPerspective(source: Bitmap, rawBoundary: OcrCropBoundary): Bitmap {
        val boundary = OcrCropBoundary(
            rawBoundary.topLeft.clamped(),
            rawBoundary.topRight.clamped(),
            rawBoundary.bottomRight.clamped(),
            rawBoundary.bottomLeft.clamped(),
        )
        val widthTop = distance(source, boundary.topLeft, boundary.topRight)
        val widthBottom = distance(source, boundary.bottomLeft, boundary.bottomRight)
        val heightLeft = distance(source, boundary.topLeft, boundary.bottomLeft)
        val heightRight = distance(source, boundary.topRight, boundary.bottomRight)
        val outputWidth = max(widthTop, widthBottom).toInt().coerceAtLeast(1)
        val outputHeight = max(heightLeft, heightRight).toInt().coerceAtLeast(1)
        val points = floatArrayOf(
            pixelX(source, boundary.topLeft), pixelY(source, boundary.topLeft),
            pixelX(source, boundary.topRight), pixelY(source, boundary.topRight),
            pixelX(source, boundary.bottomRight), pixelY(source, boundary.bottomRight),
            pixelX(source, boundary.bottomLeft), pixelY(source, boundary.bottomLeft),
        )
        val destination = floatArrayOf(
            0f, 0f,
            outputWidth.toFloat(), 0f,
            outputWidth.toFloat(), outputHeight.toFloat(),
            0f, outputHeight.toFloat(),
        )
        val matrix = Matrix()
        // With four point pairs the matrix maps the source quadrilateral onto the output
        // rectangle; when the corners allow no such mapping it returns false and check throws
        // IllegalStateException.
        check(matrix.setPolyToPoly(points, 0, destination, 0, 4))
        val result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888)
        // Bitmap filtering interpolates between source pixels while the warp stretches or shrinks
        // them.
        Canvas(result).drawBitmap(source, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        return result
    }

    private fun pixelX(bitmap: Bitmap, point: NormalizedCropPoint) =
        point.x * bitmap.width

    private fun pixelY(bitmap: Bitmap, point: NormalizedCropPoint) =
        point.y * bitmap.height

    private fun distance(bitmap: Bitmap, first: NormalizedCropPoint, second: NormalizedCropPoint): Float =
        hypot(
            (pixelX(bitmap, first) - pixelX(bitmap, second)).toDouble(),
            (pixelY(bitmap, first) - pixelY(bitmap, second)).toDouble(),
        ).toFloat()

    fun storePrepared(
        context: Context,
        bitmap: Bitmap,
        format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    ): Uri {
        // Files go into one cache subdirectory, and an existing directory is simply reused.
        val directory = File(context.cacheDir, "ocr-prepared")
        directory.mkdirs()
        val extension = if (format == Bitmap.CompressFormat.PNG) "png" else "jpg"
        // A random UUID name keeps separate calls from overwriting each other's output.
        val file = File(directory, "${UUID.randomUUID()}.$extension")
        file.outputStream().use { output ->
            check(bitmap.compress(format, 94, output))
        }
        return Uri.fromFile(file)
    }

    /**
     * The bitmap is decoded on the calling dispatcher, then engine setup and recognition run on
     * the IO dispatcher; one engine is created and released per call.
     */
    suspend fun recognize(context: Context, uri: Uri): String {
        // The OCR work runs non-cancellable, so cancellation is checked against the caller's context.
        val caller = currentCoroutineContext()
        caller.ensureActive()
        val bitmap = decode(context, uri)
        try {
            // NonCancellable lets the engine release and bitmap recycle finish even after the
            // caller is cancelled, while the ensureActive checks still abort between steps by
            // throwing CancellationException.
            return withContext(Dispatchers.IO + NonCancellable) {
                caller.ensureActive()
                check(OpenCVUtils.init(context)) { "Unable to initialize offline OCR / 无法初始化离线识别" }
                val ocr = PaddleOCR.create(context, PaddleOCRConfig(), EngineConfig(4))
                try {
                    caller.ensureActive()
                    // Each entry in results becomes one output line, so an image with no
                    // recognized entries yields an empty string.
                    val result = ocr.recognize(bitmap)
                    caller.ensureActive()
                    result
                        .results
                        .joinToString("\n") { it.text }
                } finally {
                    ocr.release()
                }
            }
        } finally {
            // Runs whether recognition returned, failed or was cancelled, after the engine has
            // already been released inside the block.
            bitmap.recycle()
        }
    }
}
