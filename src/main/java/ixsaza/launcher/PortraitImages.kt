package ixsaza.launcher

import javafx.scene.image.Image
import javafx.scene.image.PixelFormat
import javafx.scene.image.WritableImage
import kotlin.math.abs

/**
 * Makes the background of an image transparent: pixels close to the background colour (or fully
 * transparent) that are connected to an edge are cleared. Areas of the same colour enclosed by
 * other pixels never touch an edge and are kept.
 */
object PortraitImages {
    // Default background colour, as RGB.
    const val BACKGROUND = 0x2A2622
    /**
     * Maximum difference allowed per RGB channel, on the 0 to 255 scale.
     */
    private const val TOLERANCE = 10

    fun withoutBackground(image: Image, background: Int = BACKGROUND, tolerance: Int = TOLERANCE): Image {
        val w = image.width.toInt()
        val h = image.height.toInt()
        // A zero-sized image has nothing to clear and is returned unchanged.
        val reader = if (w <= 0 || h <= 0) null else image.pixelReader
        reader ?: return image
        val argb = IntArray(w * h)
        reader.getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), argb, 0, w)

        val out = clear(argb, w, h, background, tolerance)
        val result = WritableImage(w, h)
        result.pixelWriter.setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), out, 0, w)
        return result
    }

    // Each pixel is pushed at most once, so the stack needs only width times height slots.
    fun clear(argb: IntArray, w: Int, h: Int, background: Int, tolerance: Int): IntArray {
        // The input stays unchanged so isBackground always tests original pixels, not cleared
        // ones.
        val out = argb.copyOf()
        val seen = BooleanArray(w * h)
        val stack = IntArray(w * h)
        var top = 0

        fun push(x: Int, y: Int) {
            if (x !in 0 until w || y !in 0 until h) return
            val i = y * w + x
            // Marking as seen when pushed, not when popped, keeps each pixel to one stack slot.
            if (seen[i] || !isBackground(background, tolerance, argb[i])) return
            seen[i] = true
            stack[top++] = i
        }

        // Seeding from all four edges means only regions touching an edge get cleared.
        for (x in 0 until w) {
            push(x, 0)
            push(x, h - 1)
        }
        for (y in 0 until h) {
            push(0, y)
            push(w - 1, y)
        }
        while (top > 0) {
            val i = stack[--top]
            // Zero is fully transparent black in ARGB.
            out[i] = 0
            // For w = 4, index 9 gives x = 1, y = 2.
            val x = i % w
            val y = i / w
            push(x + 1, y)
            push(x - 1, y)
            push(x, y + 1)
            push(x, y - 1)
        }
        return out
    }

    private fun isBackground(background: Int, tolerance: Int, p: Int): Boolean {
        // Alpha of zero counts as background whatever its colour channels hold.
        if (p ushr 24 == 0) return true
        return abs((p shr 16 and 0xFF) - (background shr 16 and 0xFF)) <= tolerance &&
            abs((p shr 8 and 0xFF) - (background shr 8 and 0xFF)) <= tolerance &&
            abs((p and 0xFF) - (background and 0xFF)) <= tolerance
    }
}
