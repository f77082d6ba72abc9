/*
 * Holds a capture session's state, a lock object and an opener whose stop flag a failure path can
 * set. finishClose always moves the state to RELEASED, whatever it was before.
 */
package capture

/**
 * A capture session. Its opener is stopped when opening fails.
 */
class CameraSession(var state: SessionStates) {
    val lock = Any()
    val opener = Opener()

    // Moves the session to its last, closed state.
    fun finishClose() {
        state = SessionStates.RELEASED
    }

    class Opener {
        var isStopped = false

        fun stop() {
            isStopped = true
        }
    }
}

/**
 * A failed open closes the session in OPENING, OPENED and RELEASING, ordinals 4 to 6.
 */
enum class SessionStates {
    /**
     * The test and the doc rule work with ordinals 4 to 6, so reordering or inserting constants
     * changes which states a failed open closes.
     */
    UNINITIALIZED, INITIALIZED, GET_SURFACE, CLOSED, OPENING, OPENED, RELEASING, RELEASED;

    companion object {
        fun ordinalOf(state: SessionStates): Int = state.ordinal

        fun nameOf(state: SessionStates): String = state.name
    }
}
