/*
 * Builds one VibrationEffect per HapticType when the manager is constructed, stored under the
 * type's numeric id. When the API level and the device allow it, the effect is composed from
 * primitives. Otherwise it is a one-shot pulse of the type's fixed duration at default amplitude.
 * triggerHaptic looks up an id and plays that effect. It does nothing if there is no vibrator, the
 * id is unknown, or the hardware reports no vibrator.
 */
package com.id.doom

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Plays haptic effects, using composed primitives where supported and one-shot vibrations otherwise.
 */
class DoomHapticsManager(context: Context) {

    enum class HapticType(val id: Int, val fallbackDurationMs: Long) {
        TICK(1, 20L),           // Light tick
        MEDIUM_THUD(2, 60L),    // Medium thud
        HEAVY_IMPACT(3, 120L)   // Heavy impact
    }

    /**
     * API 31 and above reach the vibrator through VibratorManager, while older levels use the
     * deprecated service. Both branches use as? casts, so a missing service gives null instead of
     * throwing.
     */
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
        vibratorManager?.defaultVibrator
    } else {
        @Suppress("DEPRECATION")
        context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    }

    // Effects are built once per type
    private val effects: Map<Int, VibrationEffect> = HapticType.entries.associate { type ->
        val fallback = VibrationEffect.createOneShot(type.fallbackDurationMs, VibrationEffect.DEFAULT_AMPLITUDE)
        // The composition API exists from API 30. Below that, or with no vibrator, every type uses
        // its one-shot fallback.
        val preferred = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && vibrator != null) {
            val primitives = when (type) {
                HapticType.TICK -> intArrayOf(VibrationEffect.Composition.PRIMITIVE_CLICK)
                HapticType.MEDIUM_THUD -> intArrayOf(VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_QUICK_RISE)
                HapticType.HEAVY_IMPACT -> intArrayOf(VibrationEffect.Composition.PRIMITIVE_THUD, VibrationEffect.Composition.PRIMITIVE_SLOW_RISE)
            }
            
            // arePrimitivesSupported returns one flag per primitive, so if any single primitive is
            // unsupported the whole type falls back to the one-shot pulse.
            if (vibrator.arePrimitivesSupported(*primitives).all { it }) {
                val comp = VibrationEffect.startComposition()
                when (type) {
                    HapticType.TICK -> comp.addPrimitive(primitives[0], 0.6f)
                    // A full-strength thud, then a quick rise at scale 0.4 that starts 50 ms
                    // later.
                    HapticType.MEDIUM_THUD -> comp.addPrimitive(primitives[0], 1.0f).addPrimitive(primitives[1], 0.4f, 50)
                    // The heavy impact uses a slow rise at 0.8 after a 100 ms delay, so it lasts
                    // longer and feels stronger than the medium thud.
                    HapticType.HEAVY_IMPACT -> comp.addPrimitive(primitives[0], 1.0f).addPrimitive(primitives[1], 0.8f, 100)
                }
                comp.compose()
            } else {
                fallback
            }
        } else {
            fallback
        }
        // Keys are the ids 1, 2 and 3; any other typeId passed to triggerHaptic finds no entry.
        type.id to preferred
    }

    fun triggerHaptic(typeId: Int) {
        val vib = vibrator ?: return
        val effect = effects[typeId] ?: return
        if (vib.hasVibrator()) {
            vib.vibrate(effect)
        }
    }
}
