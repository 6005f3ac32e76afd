package com.id.doom

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Touches on an 800 x 480 screen: 4:3 viewport 80..720, stick at (100, 364), FIRE at (718, 364). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h480dp-mdpi")
class InputTest {
    private lateinit var controller: ActivityController<DoomActivity>
    private lateinit var activity: DoomActivity

    @Before
    fun launch() {
        controller = Robolectric.buildActivity(DoomActivity::class.java).setup()
        activity = controller.get()
        assertEquals(800, activity.overlay().width)
        EngineLog.clear()
    }

    @After
    fun stopEngine() = DoomBridge.nativeStop()

    private fun touch(action: Int, vararg pointers: Triple<Int, Float, Float>, index: Int = 0) {
        val properties = pointers.map { MotionEvent.PointerProperties().apply { id = it.first; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = pointers.map { MotionEvent.PointerCoords().apply { x = it.second; y = it.third } }
        val event = MotionEvent.obtain(0, 0, action or (index shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), pointers.size,
            properties.toTypedArray(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0)
        activity.dispatchTouchEvent(event)
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, Triple(0, x, y))
        touch(MotionEvent.ACTION_UP, Triple(0, x, y))
    }

    private fun sent(): List<String> = EngineLog.calls().also { EngineLog.clear() }

    private fun keys(vararg keys: Int) = keys.flatMap { listOf("nativeSendKey(1, $it)", "nativeSendKey(0, $it)") }

    @Test
    fun touchPlayControls() {
        touch(MotionEvent.ACTION_DOWN, Triple(0, 100f, 364f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 100f, 335f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 129f, 335f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 100f, 264f))
        touch(MotionEvent.ACTION_UP, Triple(0, 100f, 264f))
        assertEquals(listOf("0.000, 0.000, 0.000", "0.330, 0.000, 0.000", "0.330, 0.000, 0.251", "1.000, 0.000, 0.000", "0.000, 0.000, 0.000")
            .map { "nativeSendAnalog($it)" }, sent())

        touch(MotionEvent.ACTION_DOWN, Triple(0, 718f, 364f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 667f, 364f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 769f, 364f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 718f, 364f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 769f, 364f))
        touch(MotionEvent.ACTION_UP, Triple(0, 769f, 364f))
        assertEquals(listOf("1, 163", "1, 160", "0, 160", "1, 161", "0, 161", "1, 161", "0, 161", "0, 163").map { "nativeSendKey($it)" }, sent())

        touch(MotionEvent.ACTION_DOWN, Triple(0, 718f, 292f))
        touch(MotionEvent.ACTION_POINTER_DOWN, Triple(0, 718f, 292f), Triple(1, 700f, 280f), index = 1)
        touch(MotionEvent.ACTION_POINTER_UP, Triple(0, 718f, 292f), Triple(1, 700f, 280f), index = 0)
        assertEquals(listOf("nativeSendKey(1, 162)", "nativeSendKey(1, 162)"), sent())
        touch(MotionEvent.ACTION_UP, Triple(1, 700f, 280f))
        assertEquals(listOf("nativeSendKey(0, 162)"), sent())

        touch(MotionEvent.ACTION_DOWN, Triple(0, 400f, 200f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 410f, 204f))
        touch(MotionEvent.ACTION_UP, Triple(0, 410f, 204f))
        assertEquals(listOf("nativeSendLook(10.000, 4.000)"), sent())

        touch(MotionEvent.ACTION_DOWN, Triple(0, 667f, 364f))
        touch(MotionEvent.ACTION_POINTER_DOWN, Triple(0, 667f, 364f), Triple(1, 718f, 292f), index = 1)
        touch(MotionEvent.ACTION_POINTER_DOWN, Triple(0, 667f, 364f), Triple(1, 718f, 292f), Triple(2, 100f, 364f), index = 2)
        sent()
        touch(MotionEvent.ACTION_CANCEL, Triple(0, 667f, 364f), Triple(1, 718f, 292f), Triple(2, 100f, 364f))
        assertEquals(listOf("nativeSendKey(0, 160)", "nativeSendKey(0, 163)", "nativeSendKey(0, 162)", "nativeSendAnalog(0.000, 0.000, 0.000)"), sent())
    }

    @Test
    fun topBarFollowsUiState() {
        tap(772f, 27f)
        tap(36f, 27f)
        assertEquals(keys(50, 9), sent())
        assertEquals(0x330, DoomBridge.nativeGetUiStateMask())

        for (x in listOf(84f, 126f, 172f, 222f, 272f, 322f)) tap(x, 27f)
        assertEquals(keys(61, 45, 102, 103, 109, 99), sent())
        touch(MotionEvent.ACTION_DOWN, Triple(0, 400f, 300f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 410f, 305f))
        touch(MotionEvent.ACTION_UP, Triple(0, 410f, 305f))
        assertEquals(listOf("nativePanAutomap(5.000, 2.500)"), sent())
        activity.overlay().draw(Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)))
        assertTrue(EngineLog.lines().any { it.startsWith("nativeGetPlayerAngle()") })
        tap(36f, 27f)

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60))
        assertEquals(0x47, DoomBridge.nativeGetUiStateMask())
        sent()
        tap(162f, 27f)
        touch(MotionEvent.ACTION_DOWN, Triple(0, 400f, 240f))
        touch(MotionEvent.ACTION_MOVE, Triple(0, 464f, 240f))
        touch(MotionEvent.ACTION_UP, Triple(0, 464f, 240f))
        tap(101f, 27f)
        assertEquals(keys(127) + listOf("nativeTouchScreen(0.500, 0.500)", "nativeDragMenu(0.600)") + keys(13), sent())

        assertEquals(0x4f, DoomBridge.nativeGetUiStateMask())
        tap(260f, 27f)
        tap(101f, 27f)
        tap(474f, 333f)
        tap(101f, 27f)
        tap(214f, 27f)
        assertEquals(keys(110, 13, 110, 13, 121), sent())
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuUtilities() {
        DoomBridge.nativeSendKey(1, 27)
        sent()
        for (x in listOf(441f, 495f, 549f)) tap(x, 27f)
        repeat(3) { tap(603f, 27f) }
        assertEquals(keys(192, 195, 215) + listOf(1, 0, 2).map { "nativeSetUpscaleMode($it)" }, sent())

        tap(657f, 27f)
        tap(400f, 285f)
        tap(400f, 285f)
        tap(657f, 27f)
        tap(572f, 127f)
        tap(400f, 285f)
        tap(657f, 27f)
        tap(100f, 450f)
        tap(400f, 285f)
        assertEquals(listOf("nativeTriggerCheat(7)") + List(3) { "nativeTouchScreen(0.500, 0.594)" }, sent())

        tap(711f, 27f)
        assertEquals("DOOM WAD & Game Manager", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        System.setProperty("doom.releases.url", "http://127.0.0.1:1/latest")
        tap(765f, 27f)
        assertEquals("DOOM OTA Updater", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        idleUntil("the failed check") { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title == "Update Check Failed" }
        System.clearProperty("doom.releases.url")
    }

    private fun key(action: Int, code: Int, device: Int = 1, repeat: Int = 0, source: Int = InputDevice.SOURCE_GAMEPAD): Boolean {
        val event = KeyEvent(0, 0, action, code, repeat, 0, device, 0, 0, source)
        return if (action == KeyEvent.ACTION_DOWN) activity.onKeyDown(code, event) else activity.onKeyUp(code, event)
    }

    @Test
    fun gamepadAndBack() {
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A))
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, repeat = 1))
        assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A))
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1, device = 1)
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2, device = 2)
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R1, device = 1)
        assertEquals(keys(162) + "nativeSendKey(1, 163)", sent())
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_R2, device = 2)
        for (code in listOf(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT)) {
            key(KeyEvent.ACTION_DOWN, code)
            key(KeyEvent.ACTION_UP, code)
        }
        assertEquals(listOf("nativeSendKey(0, 163)") + keys(182, 27, 9), sent())

        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X))
        assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, source = InputDevice.SOURCE_KEYBOARD))
        assertEquals(emptyList<String>(), sent())

        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_X, 0.25f)
            setAxisValue(MotionEvent.AXIS_Y, -0.5f)
            setAxisValue(MotionEvent.AXIS_Z, 0.75f)
        }
        val properties = MotionEvent.PointerProperties().apply { id = 0 }
        val stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, arrayOf(properties), arrayOf(coords), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0)
        assertTrue(activity.onGenericMotionEvent(stick))
        assertEquals(listOf("nativeSendAnalog(0.500, 0.250, 0.750)"), sent())

        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(59))
        assertEquals(listOf("nativeSendKey(1, 27)"), sent())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(listOf("nativeSendKey(0, 27)"), sent())
    }

    @Test
    fun lifecycleAndEngineEvents() {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        controller.pause().resume()
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
        assertEquals(listOf("nativeSendKey(1, 162)", "nativeSetPaused(true)", "nativeSetPaused(false)", "nativeSendKey(1, 162)"), sent())

        val surface = (activity.overlay().parent as ViewGroup).getChildAt(0) as DoomSurfaceView
        assertEquals(listOf(640, 480), listOf(surface.measuredWidth, surface.measuredHeight))
        for ((parent, size) in listOf(listOf(2400, 1080) to listOf(1440, 1080), listOf(1080, 2400) to listOf(1080, 810))) {
            surface.measure(MeasureSpec.makeMeasureSpec(parent[0], MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parent[1], MeasureSpec.AT_MOST))
            assertEquals(size, listOf(surface.measuredWidth, surface.measuredHeight))
        }
        val holder = shadowOf(surface).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        holder.emitSurfaceChanged(1, 640, 480)
        holder.callbacks.forEach { it.surfaceDestroyed(holder) }
        assertEquals(listOf("nativeSetSurface", "nativeSetSurface", "nativeSurfaceDestroyed"), sent().map { it.substringBefore('(') })

        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        DoomBridge.onHapticEvent(9)
        assertFalse(vibrator.isVibrating)
        DoomBridge.onHapticEvent(2)
        assertTrue(vibrator.isVibrating)
        assertEquals(60L, vibrator.milliseconds)

        DoomBridge.nativeSendKey(1, 27)
        DoomBridge.nativeSendKey(1, 13)
        DoomBridge.nativeSendKey(1, 121)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(listOf<Any?>(null, null, null, null, null, null), listOf(DoomBridge.hapticListener, DoomBridge.quitListener,
            DoomBridge.wadPickerListener, DoomBridge.updateCheckListener, DoomBridge.firstFrameListener, UpdateManager.onUpdateAvailabilityChanged))
        assertEquals("nativeStop()", EngineLog.calls().last())
    }
}
