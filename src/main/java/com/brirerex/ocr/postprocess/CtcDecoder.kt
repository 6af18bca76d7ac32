package com.brirerex.ocr.postprocess

/** Greedy CTC decoding: class 0 is the blank, 1..n the dictionary, n+1 a space. */
internal class CtcDecoder(dictionary: List<String>) {
    private val characters = listOf("") + dictionary + " "

    /** Decodes one [steps] x [classes] row block starting at [offset]; returns the text and its mean confidence. */
    fun decode(probs: FloatArray, offset: Int, steps: Int, classes: Int): Pair<String, Float> {
        val text = StringBuilder()
        var scoreSum = 0f
        var count = 0
        var previous = -1
        for (t in 0 until steps) {
            val base = offset + t * classes
            var best = 0
            for (c in 1 until classes) if (probs[base + c] > probs[base + best]) best = c
            if (best != 0 && best != previous) {
                text.append(characters.getOrElse(best) { "" })
                scoreSum += probs[base + best]
                count++
            }
            previous = best
        }
        return text.toString() to if (count == 0) 0f else scoreSum / count
    }
}
