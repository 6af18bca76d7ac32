package com.brirerex.ocr

import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import com.brirerex.ocr.engine.OCREngine
import com.brirerex.ocr.postprocess.CtcDecoder
import com.brirerex.ocr.util.OpenCVUtils

/** Builds [OCREngine]s from the PP-OCRv4 models and dictionary in the app's assets. */
internal object LocalOcr {
    private const val DET_MODEL = "ch_PP-OCRv4_det_infer.onnx"
    private const val REC_MODEL = "ch_PP-OCRv4_rec_infer.onnx"
    private const val REC_DICT = "ppocr_keys_v1.txt"

    fun createEngine(context: Context): OCREngine = createEngine(context, PaddleOCRConfig(), EngineConfig())

    fun createEngine(context: Context, config: PaddleOCRConfig, engineConfig: EngineConfig): OCREngine =
        createEngine(context, config, engineConfig, DET_MODEL, REC_MODEL, REC_DICT)

    /** [recConfigAssetPath] is the recogniser's character dictionary, one entry per line. */
    fun createEngine(
        context: Context,
        config: PaddleOCRConfig,
        engineConfig: EngineConfig,
        detModelAssetPath: String,
        recModelAssetPath: String,
        recConfigAssetPath: String,
    ): OCREngine {
        check(OpenCVUtils.init(context)) { "OpenCV is not available" }
        val start = System.currentTimeMillis()
        val env = OrtEnvironment.getEnvironment()
        val options = OrtSession.SessionOptions().apply { setIntraOpNumThreads(engineConfig.threads) }
        val assets = context.assets
        val dictionary = assets.open(recConfigAssetPath).bufferedReader().use { it.readLines() }
        val det = env.createSession(assets.open(detModelAssetPath).use { it.readBytes() }, options)
        val rec = try {
            env.createSession(assets.open(recModelAssetPath).use { it.readBytes() }, options)
        } catch (e: Throwable) {
            det.close()
            throw e
        } finally {
            options.close()
        }
        return OCREngine(env, det, rec, CtcDecoder(dictionary), config, System.currentTimeMillis() - start)
    }
}
