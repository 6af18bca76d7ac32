package com.brirerex.ocr.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import com.brirerex.ocr.PaddleOCRConfig
import com.brirerex.ocr.model.OCRError
import com.brirerex.ocr.postprocess.CtcDecoder
import com.brirerex.ocr.postprocess.DetPostprocessor
import com.brirerex.ocr.postprocess.QuadTextCrop
import com.brirerex.ocr.preprocess.DetPreprocessor
import com.brirerex.ocr.preprocess.RecPreprocessor
import com.brirerex.ocr.util.BitmapUtils
import java.nio.FloatBuffer
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.imgcodecs.Imgcodecs

/** PP-OCR pipeline on ONNX Runtime: DBNet detection, quad crops, SVTR recognition, CTC decoding. */
internal class OCREngine(
    private val env: OrtEnvironment,
    private val detSession: OrtSession,
    private val recSession: OrtSession,
    private val decoder: CtcDecoder,
    private val config: PaddleOCRConfig,
    val coldLoadTimeMs: Long,
) {
    fun run(bitmap: Bitmap): OCREngineResult {
        val src = BitmapUtils.bitmapToBGRMat(bitmap)
        try {
            return run(src)
        } finally {
            src.release()
        }
    }

    fun run(imageBytes: ByteArray): OCREngineResult {
        val encoded = MatOfByte(*imageBytes)
        val src = try {
            Imgcodecs.imdecode(encoded, Imgcodecs.IMREAD_COLOR)
        } finally {
            encoded.release()
        }
        try {
            if (src.empty()) throw OCRError.InvalidImage()
            return run(src)
        } finally {
            src.release()
        }
    }

    private fun run(src: Mat): OCREngineResult {
        val det = DetPreprocessor.preprocess(src, config.detLimitSideLen, config.detLimitType, config.detMaxSideLimit, config.detImgMode)
        val lines = infer(detSession, det.data, det.shape) { prob, shape ->
            DetPostprocessor.boxes(
                prob, shape[2].toInt(), shape[3].toInt(), det.ratioH, det.ratioW,
                config.detThresh, config.detBoxThresh, config.detUnclipRatio, config.detMaxCandidates,
            )
        }
        val boxes = lines.flatten()
        val crops = mutableListOf<Mat>()
        try {
            boxes.mapTo(crops) { QuadTextCrop.crop(src, it) }
            val texts = arrayOfNulls<Pair<String, Float>>(crops.size)
            // Crops of similar aspect ratio share a batch, so little padding is wasted.
            val order = crops.indices.sortedBy { crops[it].cols().toDouble() / crops[it].rows() }
            for (batch in order.chunked(config.recBatchSize)) {
                val rec = RecPreprocessor.preprocessBatch(batch.map { crops[it] })
                infer(recSession, rec.data, rec.shape) { probs, shape ->
                    val steps = shape[1].toInt()
                    val classes = shape[2].toInt()
                    batch.forEachIndexed { i, index -> texts[index] = decoder.decode(probs, i * steps * classes, steps, classes) }
                }
            }
            var next = 0
            val words = lines.map { line ->
                line.mapNotNull { box ->
                    val (text, score) = texts[next++]!!
                    if (score < config.dropScore) null else Triple(box, text, score)
                }
            }
            return OCREngineResult(words.filter { it.isNotEmpty() })
        } finally {
            crops.forEach { it.release() }
        }
    }

    private fun <T> infer(session: OrtSession, data: FloatArray, shape: LongArray, read: (FloatArray, LongArray) -> T): T {
        OnnxTensor.createTensor(env, FloatBuffer.wrap(data), shape).use { input ->
            session.run(mapOf(session.inputNames.first() to input)).use { output ->
                val tensor = output.get(0) as OnnxTensor
                val buffer = tensor.floatBuffer
                val values = FloatArray(buffer.remaining()).also { buffer.get(it) }
                return read(values, tensor.info.shape)
            }
        }
    }

    fun release() {
        detSession.close()
        recSession.close()
    }
}
