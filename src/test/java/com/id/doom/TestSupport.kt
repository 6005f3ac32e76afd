package com.id.doom

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File

/** What the engine stand-in got: the lines of its log (DOOM_STUB_LOG) since the last clear(). */
object EngineLog {
    private val file = File(System.getenv("DOOM_STUB_LOG") ?: error("DOOM_STUB_LOG is not set"))

    fun clear() = file.writeText("")

    fun lines(): List<String> = if (file.exists()) file.readLines() else emptyList()

    /** The calls that change the engine's state, without the UI-state queries. */
    fun calls(): List<String> = lines().filter { !it.startsWith("nativeGet") && !it.startsWith("nativeIs") }
}

/** Runs the main looper until [done] holds, letting background threads answer, or fails after 10 s. */
fun idleUntil(what: String, done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(50)
    }
    fail("Timed out waiting for $what")
}

/** The touch overlay that DoomActivity lays over the surface. */
fun DoomActivity.overlay(): DoomTouchOverlay =
    (findViewById<android.widget.FrameLayout>(android.R.id.content)!!.getChildAt(0) as android.view.ViewGroup).getChildAt(1) as DoomTouchOverlay
