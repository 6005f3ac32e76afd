/*
 * Loads the native "doom" library the first time the object is used and exposes the engine's
 * external functions. It also defines the bit masks for the UI state integer and the key codes
 * passed to the key calls. Nullable listener properties connect engine events to Kotlin code. The
 * @JvmStatic callbacks (onHapticEvent, onQuitEvent, onFirstFrameEvent) and the plain request
 * methods each invoke their listener only when one is set, so an event with no listener is
 * dropped.
 */
package com.id.doom

import android.view.Surface

object DoomBridge {

    /**
     * Runs once, on first access to the object, so the library is loaded before any external
     * function can be called. If loading fails, System.loadLibrary throws UnsatisfiedLinkError and
     * the object cannot be initialised.
     */
    init {
        System.loadLibrary("doom")
    }

    /** Bit 0: menu active */
    const val UI_BIT_MENU = 1

    /** Bit 3: yes/no prompt active */
    const val UI_BIT_YN = 1 shl 3

    /** Bit 5: automap active */
    const val UI_BIT_AUTOMAP = 1 shl 5

    /** Bit 6: menu utilities */
    const val UI_BIT_MENU_UTILS = 1 shl 6

    /** Bit 4: map */
    const val UI_BIT_MAP = 1 shl 4

    // ── Doom scancodes ─────────
    const val KEY_ESCAPE = 27
    const val KEY_ENTER = 13
    const val KEY_F11 = 215
    const val KEY_TAB = 9
    const val KEY_BACKSPACE = 127

    /** Bit 1: enter */
    const val UI_BIT_ENTER = 1 shl 1

    /**
     * Letter keys use lowercase ASCII values, for example 'm' is 109, so text-style keys and these
     * constants share one code space.
     */
    const val KEY_M = 109
    const val KEY_Y = 121
    const val KEY_N = 110
    const val KEY_C = 99
    const val KEY_F = 102
    const val KEY_G = 103
    const val KEY_F6 = 192
    const val KEY_F9 = 195
    /**
     * Arrow, strafe, use and fire codes are above 127, outside the ASCII range used by the letter
     * keys.
     */
    const val KEY_UPARROW = 173
    const val KEY_DOWNARROW = 175
    const val KEY_RSHIFT = 182
    const val KEY_STRAFE_L = 160
    const val KEY_STRAFE_R = 161
    const val KEY_USE = 162
    const val KEY_FIRE = 163

    /** Bit 2: back */
    const val UI_BIT_BACK = 1 shl 2

    /** '=' key */
    const val KEY_EQUALS = 61

    /** '-' key */
    const val KEY_MINUS = 45

    /** Bit 7: automap free panning. */
    const val UI_BIT_FREE_PAN = 1 shl 7
    const val KEY_LEFTARROW = 172
    const val KEY_RIGHTARROW = 174

    // ── Native methods ───────────────────────────────────────────────────────

    @JvmStatic
    external fun nativePrepareInit(): Int

    @JvmStatic
    external fun nativeInit(wadPath: String, saveDir: String): Int

    @JvmStatic
    external fun nativeSetSurface(surface: Surface?)
    @JvmStatic
    external fun nativeSurfaceDestroyed()
    @JvmStatic
    external fun nativeTouchScreen(normX: Float, normY: Float)
    @JvmStatic
    external fun nativeTriggerCheat(cheatId: Int)
    @JvmStatic
    external fun nativeSendKey(pressed: Int, doomKey: Int)
    @JvmStatic
    external fun nativeSendAnalog(forward: Float, strafe: Float, turn: Float)
    @JvmStatic
    external fun nativeSendLook(deltaX: Float, deltaY: Float)
    @JvmStatic
    external fun nativePanAutomap(deltaX: Float, deltaY: Float)

    @JvmStatic
    external fun nativeDragMenu(normX: Float)
    @JvmStatic
    external fun nativeSetPaused(paused: Boolean)
    @JvmStatic
    external fun nativeStop()

    /** True while a Doom menu is active. */
    @JvmStatic
    external fun nativeIsMenuActive(): Boolean

    /**
     * Read the result against the UI_BIT_* constants for bits 0 to 7, and with isWeaponSlotActive
     * for weapon bits from bit 8 up.
     */
    @JvmStatic
    external fun nativeGetUiStateMask(): Int

    @JvmStatic
    external fun nativeGetUpscaleMode(): Int

    @JvmStatic
    external fun nativeSetUpscaleMode(mode: Int)

    @JvmStatic
    external fun nativeGetPlayerAngle(): Float

    /** True when a native prompt is active. */
    @JvmStatic
    external fun nativeIsPromptActive(): Boolean

    /**
     * While this is null, onQuitEvent does nothing.
     */
    var quitListener: (() -> Unit)? = null

    /** Called from native code for haptic events. */
    @JvmStatic
    fun onHapticEvent(effectType: Int) {
        hapticListener?.invoke(effectType)
    }

    var hapticListener: ((Int) -> Unit)? = null

    @JvmStatic
    fun onQuitEvent() {
        quitListener?.invoke()
    }

    var wadPickerListener: (() -> Unit)? = null

    /**
     * Volatile so a listener assigned on one thread is seen by whichever thread calls
     * onFirstFrameEvent.
     */
    @Volatile
    var firstFrameListener: ((Int) -> Unit)? = null

    /** Helper to check if a specific weapon slot is active. */
    fun isWeaponSlotActive(mask: Int, slotIndex: Int): Boolean {
        // Weapon slot bits start at bit 8
        return (mask and (1 shl (slotIndex + 8))) != 0
    }

    @JvmStatic
    fun onFirstFrameEvent(sessionId: Int) {
        firstFrameListener?.invoke(sessionId)
    }

    fun requestWadPicker() {
        wadPickerListener?.invoke()
    }

    var updateCheckListener: (() -> Unit)? = null

    fun requestUpdateCheck() {
        updateCheckListener?.invoke()
    }
}
