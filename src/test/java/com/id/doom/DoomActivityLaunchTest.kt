package com.id.doom

import android.content.Context
import android.content.SharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DoomActivityLaunchTest {

    @After
    fun stopEngine() = DoomBridge.nativeStop()

    @Test
    fun firstLaunchExtractsWadStartsEngineAndFirstFrameDisarmsGuard() {
        EngineLog.clear()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("doom_engine_recovery", Context.MODE_PRIVATE)
        val guard = mutableListOf<Boolean>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, key -> guard += p.getBoolean(key, false) }
        prefs.registerOnSharedPreferenceChangeListener(listener)

        val activity = Robolectric.buildActivity(DoomActivity::class.java).setup().get()
        idleUntil("the first frame") { guard == listOf(true, false) }

        val wad = File(activity.filesDir, "wads/doom1.wad")
        assertTrue(wad.isFile)
        assertEquals(activity.assets.open("wads/doom1.wad").use { it.readBytes() }.toList(), wad.readBytes().toList())
        val saves = File(activity.filesDir, "saves")
        assertTrue(EngineLog.calls().contains("nativeInit(${wad.absolutePath}, ${saves.absolutePath})"))
        assertEquals(false, prefs.getBoolean("crashed_on_boot", true))
        prefs.unregisterOnSharedPreferenceChangeListener(listener)
    }
}
