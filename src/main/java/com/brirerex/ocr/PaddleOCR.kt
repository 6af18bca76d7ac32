package com.brirerex.ocr

import android.content.Context
import android.graphics.Bitmap
import com.brirerex.ocr.engine.OCREngine
import com.brirerex.ocr.engine.OCREngineResult
import com.brirerex.ocr.model.OCRError
import com.brirerex.ocr.model.OCRRunResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Primary entry point for OCR.
 *
 * Use [PaddleOCR.create] to obtain an instance, then keep it for all recognition calls.
 * Call [release] when done; it suspends until the engine has been released.
 *
 * ```kotlin
 * val ocr = PaddleOCR.create(context)
 * val result = ocr.recognize(bitmap)
 * // … use OCRRunResult …
 * ocr.release()
 * ```
 */
class PaddleOCR private constructor(
    private val engine: com.brirerex.ocr.engine.OCREngine,
) {
    /**
     * Cold-path load timing reported by the underlying engine.
     */
    val coldLoadTimeMs: Long
        get() = engine.coldLoadTimeMs

    /**
     * Run OCR on the given bitmap.
     * Must call from a coroutine; the actual work runs on [Dispatchers.IO].
     *
     * @param bitmap Input bitmap.
     * @return [OCRRunResult] for the bitmap.
     * @throws OCRError.InvalidImage if the bitmap has zero width or height.
     */
    suspend fun recognize(bitmap: android.graphics.Bitmap): OCRRunResult {
        // Zero-size bitmaps are rejected before switching dispatchers, so this throws on the
        // caller's context without touching the engine.
        if (bitmap.width == 0 || bitmap.height == 0) throw OCRError.InvalidImage()
        return recognizeResult { engine.run(bitmap) }
    }

    /**
     * Run OCR on encoded image bytes.
     *
     * @param imageBytes Non-empty encoded bytes.
     * @return [OCRRunResult] for the image.
     * @throws OCRError.InvalidImage if [imageBytes] is empty.
     */
    suspend fun recognize(imageBytes: ByteArray): OCRRunResult {
        // Only emptiness is checked here. Non-empty bytes that fail to decode are left to the
        // engine.
        if (imageBytes.isEmpty()) throw OCRError.InvalidImage()
        return recognizeResult { engine.run(imageBytes) }
    }

    /**
     * The lambda is invoked inside the IO context, so both the engine call and the result
     * conversion run off the caller's thread. Engine exceptions propagate to the caller of
     * recognize.
     */
    private suspend fun recognizeResult(run: () -> OCREngineResult): OCRRunResult {
        return withContext(Dispatchers.IO) {
            run().toRunResult()
        }
    }

    /**
     * Release the resources held by this instance's engine.
     * Runs on [Dispatchers.IO] and suspends until the release completes.
     */
    suspend fun release() {
        withContext(Dispatchers.IO) {
            engine.release()
        }
    }

    /**
     * Every factory builds the engine on Dispatchers.IO, so creation does not block the calling
     * thread.
     */
    companion object {
        /**
         * Create a ready-to-use PaddleOCR instance on [Dispatchers.IO].
         *
         * @param context Any [Context]; its application context is used internally.
         */
        suspend fun create(context: Context): PaddleOCR = withContext(Dispatchers.IO) {
            // The application context is passed, so the engine keeps no reference tied to a
            // shorter-lived component.
            PaddleOCR(LocalOcr.createEngine(context.applicationContext))
        }

        /**
         * Create a ready-to-use PaddleOCR instance with custom OCR/engine options.
         *
         * @param context Any [Context]; its application context is used internally.
         * @param config OCR pipeline options to apply when building the engine.
         * @param engineConfig Engine options; defaults to [EngineConfig].
         */
        suspend fun create(
            context: Context,
            config: PaddleOCRConfig,
            engineConfig: EngineConfig = EngineConfig(),
        ): PaddleOCR = withContext(Dispatchers.IO) {
            PaddleOCR(LocalOcr.createEngine(context.applicationContext, config, engineConfig))
        }

        /**
         * Create a PaddleOCR instance from caller-provided model/config asset paths.
         */
        suspend fun create(
            context: Context,
            config: PaddleOCRConfig,
            engineConfig: EngineConfig,
            detModelAssetPath: String,
            recModelAssetPath: String,
            recConfigAssetPath: String,
        ): PaddleOCR = withContext(Dispatchers.IO) {
            // Asset paths are forwarded unchanged, and resolving them is left to the engine
            // factory.
            PaddleOCR(
                LocalOcr.createEngine(
                    context = context.applicationContext,
                    config = config,
                    engineConfig = engineConfig,
                    detModelAssetPath = detModelAssetPath,
                    recModelAssetPath = recModelAssetPath,
                    recConfigAssetPath = recConfigAssetPath,
                ),
            )
        }
    }
}
