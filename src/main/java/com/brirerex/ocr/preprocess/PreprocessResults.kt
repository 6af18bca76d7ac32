package com.brirerex.ocr.preprocess

/** Det input as flat NCHW floats; ratioH/ratioW carry the original image height and width. */
internal class DetPreprocessResult(val data: FloatArray, val shape: LongArray, val ratioH: Int, val ratioW: Int)

/** Rec batch input as flat NCHW floats. */
internal class RecPreprocessResult(val data: FloatArray, val shape: LongArray)
