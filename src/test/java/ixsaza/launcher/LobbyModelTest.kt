/*
 * Checks the lobby's plain logic with no UI: CarouselState's timing and wrapping, the background
 * clearing in PortraitImages.clear, and the text lines that LauncherStatus and LobbyView build.
 * Carousel calls take the current time in ms as an argument, so each case is a timeline with exact
 * numbers.
 */
package ixsaza.launcher

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class LobbyModelTest {
    @Test
    fun `the carousel plays a set number of loops and pauses`() {
        // Two slides, a 10 ms interval and one loop, starting at time 0: a tick at 9 does nothing,
        // and a tick at 10 moves to slide 1.
        val c = CarouselState(2, intervalMs = 10, maxLoops = 1).apply { start(0) }
        assertFalse(c.tick(9))
        assertTrue(c.tick(10))
        assertEquals(1, c.index)
        // Paused at 15 and resumed at 100, the next move comes at 110, not 105, so resuming starts
        // a full interval again.
        c.setPaused(true, 15)
        assertFalse(c.tick(100))
        c.setPaused(false, 100)
        assertFalse(c.tick(105))
        assertTrue(c.tick(110))
        // Wrapping back to slide 0 completes the one loop, so auto-play stops and later ticks do
        // nothing.
        assertEquals(0, c.index)
        assertFalse(c.autoPlaying)
        assertFalse(c.tick(1000))
    }

    @Test
    fun `manual steps wrap both ways, delay the next tick and use up no loop`() {
        val c = CarouselState(3, intervalMs = 10, maxLoops = 1).apply { start(0) }
        // With three slides, previous from 0 wraps to 2, and two nexts then wrap through 0 to 1.
        c.previous(5)
        assertEquals(2, c.index)
        c.next(8)
        c.next(9)
        assertEquals(1, c.index)
        // The last manual step was at 9, so the next auto move is due at 19, not 15.
        assertFalse(c.tick(15))
        assertTrue(c.autoPlaying)
        assertTrue(c.tick(19))
        // Shrinking to one slide pulls the index back to 0, and next then stays there.
        c.setCount(1, 20)
        assertEquals(0, c.index)
        c.next(21)
        assertEquals(0, c.index)
        // 0.1 falls in the previous zone, 0.25 and 0.75 in the middle, and 0.8 in the next zone.
        assertEquals(listOf(ClickZone.PREVIOUS, ClickZone.MIDDLE, ClickZone.MIDDLE, ClickZone.NEXT),
            listOf(0.1, 0.25, 0.75, 0.8).map { CarouselState.zone(it) })
    }

    @Test
    fun `a portrait loses the background that touches its edge only`() {
        val bg = 0xFF000000.toInt() or PortraitImages.BACKGROUND
        // Pixel 0 uses this colour instead of the exact background, and the edge check at 698
        // expects it cleared too, within the tolerance of 10 passed to clear.
        val near = 0xFF2C2824.toInt()
        val ink = 0xFFFFFFFF.toInt()
        // A 5x5 picture: background round the edge, a ring of ink, background enclosed in the middle.
        val argb = IntArray(25) { i ->
            val (x, y) = i % 5 to i / 5
            when {
                x == 0 || y == 0 || x == 4 || y == 4 -> if (i == 0) near else bg
                x == 2 && y == 2 -> bg
                else -> ink
            }
        }
        val out = PortraitImages.clear(argb, 5, 5, PortraitImages.BACKGROUND, 10)
        // Every edge pixel becomes fully transparent.
        assertTrue((0 until 25).filter { it % 5 in listOf(0, 4) || it / 5 in listOf(0, 4) }.all { out[it] == 0 })
        // The background pixel at the centre is enclosed by ink, so it is kept.
        assertEquals(bg, out[12])
        assertEquals(ink, out[6])
    }

    @Test
    fun `status lines are flat key-value lines`() {
        // Newlines inside the info text and the bar text become spaces, so each value stays on one
        // line.
        LauncherStatus.update("Updating\ngame files", 0.5)
        assertEquals("info=a b\nbar=0.5\nbarText=Updating game files\n", LauncherStatus.lines("a\nb"))
        LauncherStatus.done()
        assertEquals("worlds=1\nworld=0\nworld.0=World 1\nworldid.0=1\nworldhost.0=h1\n",
            LauncherStatus.worldLines(listOf(WorldEntry(1, "h1", "World 1", false)), 0))
        // The rank is capitalised, and the game mode has its underscore replaced and only its
        // first letter capitalised.
        assertEquals("Owner  -  Bob  -  Hardcore ironman  -  Total level 40",
            LauncherStatus.characterLine(CharacterInfo("Bob", "owner", "hardcore_ironman", 40, null)))
        assertEquals("Deadman Mode", LobbyView.modeLabel("deadman_mode"))
    }
}
