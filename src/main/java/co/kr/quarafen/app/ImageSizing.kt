/*
 * Finds the smallest power-of-two sample size that brings an image's longer side to at most twice
 * maxPixels.
 */
package co.kr.quarafen.app

import kotlin.math.max

internal object ImageSizing {
    fun sampleSize(width: Int, height: Int, maxPixels: Int): Int {
        if (width <= 0 || height <= 0 || maxPixels <= 0) return 1
        var sample = 1
        // The Long product keeps maxPixels * 2 from overflowing. For 5000x3000 with maxPixels
        // 1000, the longer side falls from 5000 to 2500 and then to 1250, which gives 4.
        while (max(width, height) / sample > maxPixels * 2L && sample < MAX_SAMPLE) {
            sample *= 2
        }
        return sample
    }

    private const val MAX_SAMPLE = 1 shl 29
}
