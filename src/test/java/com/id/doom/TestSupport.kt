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

/** A WAD of [names] lumps (each 4 bytes, right after the header), padded with filler lumps to [count]. */
fun wadBytes(
    names: List<String> = listOf("PLAYPAL", "COLORMAP", "PNAMES", "E1M1"),
    count: Int = 50,
    magic: String = "IWAD",
    lastLumpSize: Int = 4
): ByteArray {
    val all = names + (names.size until count).map { "FILL$it" }
    val buf = java.nio.ByteBuffer.allocate(12 + all.size * 4 + all.size * 16).order(java.nio.ByteOrder.LITTLE_ENDIAN)
    buf.put(magic.toByteArray()).putInt(all.size).putInt(12 + all.size * 4)
    repeat(all.size) { buf.putInt(0x01020304) }
    all.forEachIndexed { i, name ->
        buf.putInt(12 + i * 4).putInt(if (i == all.size - 1) lastLumpSize else 4).put(name.toByteArray().copyOf(8))
    }
    return buf.array()
}

/** Catches the process exit that DoomActivity does after queueing a relaunch, so it never ends the test JVM. */
fun catchExit(block: () -> Unit): Boolean {
    val previous = System.getSecurityManager()
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: java.security.Permission) {}
        override fun checkExit(status: Int) = throw SecurityException("exit($status)")
    })
    try {
        block()
    } catch (e: SecurityException) {
        if (e.message != "exit(0)") throw e
        return true
    } finally {
        System.setSecurityManager(previous)
    }
    return false
}
