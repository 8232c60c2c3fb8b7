package ixsaza.launcher

/**
 * Модель карусели: пауза, автоповтор не больше [maxLoops] кругов, ручное листание.
 * Тикер вызывает [tick], листание — [next]/[previous], пауза — [setPaused].
 */
class CarouselState(count: Int, private val intervalMs: Long = 10_000, private val maxLoops: Int = 3) {
    var count: Int = count
        private set
    var index: Int = 0
        private set
    private var changedAt: Long = 0
    private var autoSteps: Int = 0
    private var paused: Boolean = false

    /** Идёт ли автоповтор: не больше [maxLoops] полных кругов, дальше карусель стоит. */
    val autoPlaying: Boolean
        get() = count > 1 && autoSteps < count * maxLoops

    /** Меняет число элементов; индекс вне диапазона сбрасывается на 0, интервал отмеряется заново. */
    fun setCount(n: Int, now: Long) {
        count = n
        // With n = 0 the index becomes 0, and tick stays idle because autoPlaying is false.
        if (index >= n) index = 0
        changedAt = now
    }

    /** Начинает отмерять интервал с [now]. */
    fun start(now: Long) { changedAt = now }

    /** Тикер: сдвигает индекс, когда автоповтор активен и прошёл интервал. */
    fun tick(now: Long): Boolean {
        // The interval is measured from the last change, manual or automatic, so a manual step
        // postpones the next automatic one by a full interval.
        if (paused || !autoPlaying || now - changedAt < intervalMs) return false
        index = (index + 1) % count
        autoSteps++
        changedAt = now
        return true
    }

    /**
     * Manual steps do not count toward autoSteps, so they never use up the automatic loop limit.
     */
    fun next(now: Long) = move(+1, now)

    fun previous(now: Long) = move(-1, now)

    private fun move(delta: Int, now: Long) {
        if (count <= 1) return
        // Adding count before the second modulo keeps the result non-negative, since Kotlin's %
        // keeps the dividend's sign: index 0 with delta -1 and count 5 gives (-1 % 5 + 5) % 5 = 4.
        index = ((index + delta) % count + count) % count
        changedAt = now
    }

    /** На паузе таймер стоит, при снятии паузы интервал отмеряется заново. */
    fun setPaused(value: Boolean, now: Long) {
        if (paused && !value) changedAt = now
        paused = value
    }

    companion object {
        /** Зона клика по горизонтальной доле от левого края. */
        fun zone(fraction: Double): ClickZone = when {
            fraction < 0.25 -> ClickZone.PREVIOUS
            fraction > 0.75 -> ClickZone.NEXT
            else -> ClickZone.MIDDLE
        }
    }
}
