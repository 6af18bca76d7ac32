/*
 * Recognizes text in an image Uri through OcrImageProcessor.recognize.
 */
package com.torrotix.android.ocr

import android.content.Context
import android.net.Uri

suspend fun recognizeImage(context: Context, image: Uri): String =
    OcrImageProcessor.recognize(context, image)
