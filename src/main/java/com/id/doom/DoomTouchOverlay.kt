/*
 * Draws a translucent control layer over the game and turns touches into key presses, analog stick
 * values, look deltas, menu taps and automap pans, all sent through DoomBridge. onSizeChanged
 * computes the fixed layout: a 4:3 viewport, the joystick in the left margin, and the
 * use/fire/strafe console in the right margin. updateDynamicTopBar rebuilds the top-bar buttons
 * from the native UI state mask before every draw and every new touch. onTouchEvent routes each
 * pointer: handlePointerDown hit-tests regions in a fixed priority and records a PointerRole,
 * handlePointerMove acts on that role, and handlePointerUp or resetAllInputs removes it and
 * releases what it pressed. onDraw reads the same role map to show pressed buttons and schedules
 * itself again every 100 ms.
 */
package com.id.doom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

// On-screen touch overlay drawn on top of the native DOOM surface.
// - Renders the joystick and buttons (Canvas onDraw).
// - Translates ACTION_DOWN/MOVE/UP into input that depends on the native UI state mask.
// - Tracks multi-touch via a role per pointerId (joystick vs look vs hold-key ...),
//   so every pressed key is released on pointer up or on cancel.
class DoomTouchOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Converts dp to px using current display density.
    private fun Int.dp(): Float = this * resources.displayMetrics.density
    private fun Float.dp(): Float = this * resources.displayMetrics.density

    // ---------- Input roles (multi-touch model) ----------
    // PointerRole encodes what a given pointer_id is currently controlling.
    private sealed class PointerRole {
        /**
         * Only one pointer at a time gets this role, because handlePointerDown checks for an
         * existing Stick first. The joystick position lives in the shared stick fields, not in the
         * role.
         */
        object Stick : PointerRole()
        /**
         * lastX/lastY hold the previous raw pixel position, so each move sends only the change
         * since the last event.
         */
        data class Look(var lastX: Float, var lastY: Float) : PointerRole()
        /**
         * The key stays down in the engine while this role exists. handlePointerUp sends the
         * release only if no other pointer still maps to the same key.
         */
        data class HoldKey(val doomKey: Int) : PointerRole()
        data class FireAndLook(var lastX: Float, var lastY: Float) : PointerRole()
        /**
         * Created by a touch on the fire console. activeStrafeKey is 0 while the finger is over
         * the centre FIRE button; otherwise it is the strafe key this pointer is pressing. The
         * wing is chosen from the absolute position on each move, not from a delta.
         */
        data class FireAndStrafe(var lastX: Float, var lastY: Float, var isFiring: Boolean = true, var activeStrafeKey: Int = 0) : PointerRole()
        /**
         * Carries no data. Moves re-read the viewport size from the view and send the absolute
         * horizontal position.
         */
        object MenuDrag : PointerRole()
        /**
         * Keeps the previous position so each move pans the automap by the delta only.
         */
        data class MapPan(var lastX: Float, var lastY: Float) : PointerRole()
    }
    /**
     * Keyed by MotionEvent pointer id. This map is the only record of which keys the overlay holds
     * down: isKeyHeld, the pressed colours in onDraw and every release check derive from it. So a
     * role must be stored when its key is pressed, and removed before asking whether that key is
     * still held.
     */
    private val pointerRoles = LinkedHashMap<Int, PointerRole>()

    // Checks if any active touch pointer currently controls or maps to the requested Doom key.
    private fun isKeyHeld(doomKey: Int): Boolean {
        // Scans every role, so the answer covers all fingers. With two fingers on the same button,
        // it stays true until both lift.
        for (role in pointerRoles.values) {
            if (role is PointerRole.HoldKey && role.doomKey == doomKey) return true
            if (role is PointerRole.FireAndLook && doomKey == DoomBridge.KEY_FIRE) return true
            if (role is PointerRole.FireAndStrafe) {
                if (role.isFiring && doomKey == DoomBridge.KEY_FIRE) return true
                if (role.activeStrafeKey == doomKey) return true
            }
        }
        return false
    }

    // ---------- Joystick ----------
    private var stickCenterBaseX = 0f
    private var stickCenterBaseY = 0f
    /**
     * The origin is the point deflection is measured from. It starts at the base centre, jumps to
     * the finger on touch-down, and may drift up to half the stick radius from the base while
     * dragging.
     */
    private var stickOriginX = 0f
    private var stickOriginY = 0f
    /**
     * The thumb is only the drawn knob position, kept within stickRadius of the base. Analog
     * values come from the origin, not from the thumb.
     */
    private var stickThumbX = 0f
    private var stickThumbY = 0f

    // ---------- Paints ----------
    private val paintBase = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(110, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val paintStickBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(75, 20, 20, 25)
        style = Paint.Style.FILL
    }
    private val paintThumb = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 220, 40, 40)
        style = Paint.Style.FILL
    }
    private val paintThumbBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    /**
     * Default fill for top-bar buttons. A button switches to paintBtnPressed while isKeyHeld
     * reports its key.
     */
    private val paintBtnFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(165, 35, 35, 42)
        style = Paint.Style.FILL
    }
    private val paintBtnPressed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(235, 230, 55, 55)
        style = Paint.Style.FILL
    }
    private val paintBtnFire = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(195, 185, 26, 26)
        style = Paint.Style.FILL
    }
    private val paintBtnUse = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(185, 26, 38, 52)
        style = Paint.Style.FILL
    }
    /**
     * Used as the off colour of the HD toggle. paintBtnEnabled below is its on colour and also
     * marks follow mode and an available update.
     */
    private val paintBtnDisabled = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(175, 90, 75, 30)
        style = Paint.Style.FILL
    }
    private val paintBtnEnabled = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 35, 160, 45)
        style = Paint.Style.FILL
    }
    private val paintBtnTurn = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(185, 160, 130, 15)
        style = Paint.Style.FILL
    }
    private val paintBtnStrafe = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(185, 28, 30, 36)
        style = Paint.Style.FILL
    }
    /**
     * Faint backdrop behind the right-hand console and the automap heading strip.
     */
    private val paintBtnPod = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(65, 10, 10, 14)
        style = Paint.Style.FILL
    }
    private val paintBtnYes = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 30, 155, 40)
        style = Paint.Style.FILL
    }
    private val paintBtnNo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 185, 30, 30)
        style = Paint.Style.FILL
    }

    private val paintBtnPill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(195, 40, 70, 130)
        style = Paint.Style.FILL
    }

    /**
     * Stroke widths set in these paints are replaced by density-scaled values in onSizeChanged.
     */
    private val paintStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(220, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val paintStrokePod = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(35, 255, 255, 255)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val paintStrokeUse = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(210, 85, 175, 240)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val paintStrokeStrafe = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(180, 200, 205, 215)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val paintStrokeGold = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(240, 255, 215, 0)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }
    private val paintStrokeGreen = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(240, 80, 255, 80)
        style = Paint.Style.STROKE
        strokeWidth = 3.5f
    }
    private val paintStrokeRed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(240, 255, 80, 80)
        style = Paint.Style.STROKE
        strokeWidth = 3f
    }

    /**
     * One bold monospace face is shared by all text paints. textSize is left at the Paint default
     * here and only set, scaled by density, in onSizeChanged.
     */
    private val hudTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    private val paintTextLarge = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = hudTypeface
        letterSpacing = 0.05f
        // This shadow is replaced with a density-scaled one in onSizeChanged.
        setShadowLayer(4f, 0f, 2f, Color.BLACK)
    }
    private val paintTextMed = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = hudTypeface
        letterSpacing = 0.05f
        setShadowLayer(3.5f, 0f, 1.5f, Color.BLACK)
    }
    private val paintTextSmall = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = hudTypeface
        letterSpacing = 0.04f
        setShadowLayer(3f, 0f, 1.5f, Color.BLACK)
    }
    private val paintTextPill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.argb(245, 255, 240, 150)
        textAlign = Paint.Align.CENTER
        typeface = hudTypeface
        letterSpacing = 0.06f
        setShadowLayer(3.5f, 0f, 1.5f, Color.BLACK)
    }

    // ---------- Geometry ----------
    private var stickRadius = 140f
    /**
     * Both radii are overwritten in onSizeChanged with 66 dp and 58 dp. The drawn base is larger
     * than the deflection radius, so full analog output is reached before the knob meets the ring.
     */
    private var stickActiveRadius = 100f

    /**
     * The console rectangles depend only on view size and are computed in onSizeChanged.
     */
    private val rectCluster = RectF()
    private val rectFireStrafeConsole = RectF()
    private val rectFire = RectF()
    /**
     * Wider and taller than the visible fire row, so touches just beside or below it still fire.
     */
    private val rectFireHitZone = RectF()
    private val rectSideLeft = RectF()
    private val rectSideRight = RectF()
    private val rectUse = RectF()

    /**
     * Top-bar rectangles are recomputed from the UI mask. An empty one means the button is hidden
     * and cannot be hit, because RectF.contains returns false for an empty rect.
     */
    private val rectEsc = RectF()
    private val rectEnter = RectF()
    private val rectBack = RectF()
    private val rectYes = RectF()
    private val rectNo = RectF()
    private val rectTab = RectF()
    private val rectMapZoomIn = RectF()
    private val rectMapZoomOut = RectF()
    private val rectMapFollow = RectF()
    private val rectMapGrid = RectF()
    private val rectMapMark = RectF()
    private val rectMapClear = RectF()
    private val rectMapHud = RectF()

    private val rectQuickSave = RectF()
    private val rectQuickLoad = RectF()
    private val rectGamma = RectF()
    private val rectUpscale = RectF()
    private val rectCheats = RectF()
    private val rectWad = RectF()
    private val rectUpdate = RectF()
    /**
     * Public so other code can flag an update. The setter uses postInvalidate, which may be called
     * off the UI thread, to repaint the OTA badge.
     */
    var isUpdateAvailable = false
        set(value) {
            field = value
            postInvalidate()
        }
    /**
     * Holds 0, 1 or 2, shown as HD: OFF, HD: TEX and HD: FULL. Taps cycle it downward: 2, 1, 0, 2.
     */
    private var upscaleMode = 2

    private val paintBadgeRed = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(255, 255, 68, 68)
        style = Paint.Style.FILL
    }

    /**
     * While true, every new touch goes to the modal and nothing else, and the modal is drawn last
     * over all controls.
     */
    private var cheatsModalOpen = false
    private val rectCheatPanel = RectF()
    private val rectCheatClose = RectF()
    /**
     * Index i in cheatRects, in cheatLabels and as the argument to nativeTriggerCheat all refer to
     * the same entry. The three must keep the same order and the size of 12.
     */
    private val cheatRects = Array(12) { RectF() }
    private val cheatLabels = arrayOf(
        "IDDQD (GOD)",
        "IDKFA (ALL)",
        "IDFA (AMMO)",
        "IDCLIP (NOCLIP)",
        "IDDT (MAP)",
        "CHAINSAW",
        "INVULNERABLE",
        "BERSERK",
        "INVISIBLE",
        "LIGHT VISOR",
        "RAD SUIT",
        "NEXT LEVEL"
    )
    private val paintModalBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(238, 18, 18, 24)
        style = Paint.Style.FILL
    }

    /**
     * Large yes/no buttons shown mid-screen whenever the YN bit is set, in addition to the small
     * Y/N pair in the top bar.
     */
    private val rectPromptYes = RectF()
    private val rectPromptNo = RectF()

    /**
     * Slot i gets a rect only when that weapon slot is active, and it is pressed as key code 49 +
     * i.
     */
    private val weaponRects = Array(7) { RectF() }

    /**
     * Empties every top-bar rectangle, then lays out the enabled groups left to right from startX.
     * Each group advances curX by its width plus the gap, so hidden groups leave no hole. The
     * right side shows either the seven menu-utility buttons or the weapon slots, never both.
     * Called from onSizeChanged, onDraw and handlePointerDown, so touch hit tests use the layout
     * for the mask at that moment.
     */
    private fun updateDynamicTopBar(uiMask: Int) {
        val w = width
        // Before layout the width is 0, and right-aligned positions would come out negative.
        // Returning here leaves the rects as they were.
        if (w <= 0) return

        val topY = 10.dp()
        val topH = 34.dp()
        val startX = 12.dp()
        val btnGap = 6.dp()

        // Clearing first is what hides buttons whose bit is now off. Without it, a button from an
        // earlier state would still draw and accept taps.
        rectEsc.setEmpty()
        rectEnter.setEmpty()
        rectBack.setEmpty()
        rectYes.setEmpty()
        rectNo.setEmpty()
        rectTab.setEmpty()
        rectMapZoomIn.setEmpty()
        rectMapZoomOut.setEmpty()
        rectMapFollow.setEmpty()
        rectMapGrid.setEmpty()
        rectMapMark.setEmpty()
        rectMapClear.setEmpty()
        rectMapHud.setEmpty()
        rectQuickSave.setEmpty()
        rectQuickLoad.setEmpty()
        rectGamma.setEmpty()
        rectUpscale.setEmpty()
        rectCheats.setEmpty()
        rectWad.setEmpty()
        rectUpdate.setEmpty()
        for (i in 0 until 7) weaponRects[i].setEmpty()

        var curX = startX

        // Example at density 1 with the MENU and ENTER bits set: ESC spans 12..66, ENTER spans
        // 72..130, and curX ends at 136 for the next group.
        if ((uiMask and DoomBridge.UI_BIT_MENU) != 0) {
            val escW = 54.dp()
            rectEsc.set(curX, topY, curX + escW, topY + topH)
            curX = rectEsc.right + btnGap
        }
        if ((uiMask and DoomBridge.UI_BIT_ENTER) != 0) {
            val enterW = 58.dp()
            rectEnter.set(curX, topY, curX + enterW, topY + topH)
            curX = rectEnter.right + btnGap
        }
        if ((uiMask and DoomBridge.UI_BIT_BACK) != 0) {
            val backW = 52.dp()
            rectBack.set(curX, topY, curX + backW, topY + topH)
            curX = rectBack.right + btnGap
        }
        if ((uiMask and DoomBridge.UI_BIT_YN) != 0) { // Yes/No prompt
            val ynW = 40.dp()
            rectYes.set(curX, topY, curX + ynW, topY + topH)
            curX = rectYes.right + btnGap
            rectNo.set(curX, topY, curX + ynW, topY + topH)
            curX = rectNo.right + btnGap
        }
        if ((uiMask and DoomBridge.UI_BIT_MAP) != 0) { // in level gameplay
            val tabW = 48.dp()
            rectTab.set(curX, topY, curX + tabW, topY + topH)
            curX = rectTab.right + btnGap
        }
        if ((uiMask and DoomBridge.UI_BIT_AUTOMAP) != 0) { // automap
            val smW = 36.dp()
            val mdW = 44.dp()
            rectMapZoomIn.set(curX, topY, curX + smW, topY + topH)
            curX = rectMapZoomIn.right + btnGap
            rectMapZoomOut.set(curX, topY, curX + smW, topY + topH)
            curX = rectMapZoomOut.right + btnGap
            rectMapFollow.set(curX, topY, curX + mdW, topY + topH)
            curX = rectMapFollow.right + btnGap
            rectMapGrid.set(curX, topY, curX + mdW, topY + topH)
            curX = rectMapGrid.right + btnGap
            rectMapMark.set(curX, topY, curX + mdW, topY + topH)
            curX = rectMapMark.right + btnGap
            rectMapClear.set(curX, topY, curX + mdW, topY + topH)

            // The heading strip is centred horizontally under the buttons, 280 dp wide whatever
            // the view width.
            val hudW = 280.dp()
            val hudH = 22.dp()
            val hudLeft = (w - hudW) / 2f
            val hudTop = topY + topH + 6.dp()
            rectMapHud.set(hudLeft, hudTop, hudLeft + hudW, hudTop + hudH)
        }

        if ((uiMask and DoomBridge.UI_BIT_MENU_UTILS) != 0) {
            // Place 7 menu utility buttons on the right side: SAVE, LOAD, GAMMA, HD, CHEAT, WAD, UPD
            val uW = 50.dp()
            val uGap = 4.dp()
            // At density 1 the row is 7*50 + 6*4 = 374 wide. It starts 384 px left of the right
            // edge and ends 10 px from it.
            val totalMenuUtilsW = uW * 7 + uGap * 6
            var ux = w - 10.dp() - totalMenuUtilsW

            rectQuickSave.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectQuickLoad.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectGamma.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectUpscale.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectCheats.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectWad.set(ux, topY, ux + uW, topY + topH)
            ux += uW + uGap
            rectUpdate.set(ux, topY, ux + uW, topY + topH)
        } else {
            // DoomBridge.isWeaponSlotActive checks each of the 7 slots against the same mask.
            val activeSlots = (0 until 7).filter { i -> DoomBridge.isWeaponSlotActive(uiMask, i) }
            if (activeSlots.isNotEmpty()) {
                val wpnW = 32.dp()
                val wpnSpacing = 5.dp()
                // Example: slots 0, 2 and 3 active at density 1 give 3*32 + 2*5 = 106 wide. They
                // are packed right-aligned with no gaps for inactive slots, and the slot index
                // still picks the rect and the label number.
                val totalW = activeSlots.size * wpnW + (activeSlots.size - 1) * wpnSpacing
                var wpnX = w - 12.dp() - totalW
                for (i in activeSlots) {
                    weaponRects[i].set(wpnX, topY, wpnX + wpnW, topY + topH)
                    wpnX += wpnW + wpnSpacing
                }
            }
        }
    }

    /**
     * Computes the layout that depends only on size: density-scaled text and stroke sizes, the
     * joystick base, the use/fire/strafe console, the full-screen prompt buttons and the cheat
     * grid. It ends by laying out the top bar for the current native mask.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Scale font/stroke sizes for high-DPI Android displays
        val d = resources.displayMetrics.density
        paintTextLarge.textSize  = 18.5f * d
        paintTextMed.textSize    = 13f   * d
        paintTextSmall.textSize  = 11.5f * d
        paintTextPill.textSize   = 11f   * d
        paintBase.strokeWidth    = 3f    * d
        paintThumbBorder.strokeWidth = 2.5f * d
        paintStroke.strokeWidth  = 2f    * d
        paintStrokePod.strokeWidth = 1.5f * d
        paintStrokeUse.strokeWidth    = 2f    * d
        paintStrokeStrafe.strokeWidth = 2f    * d
        paintStrokeGold.strokeWidth   = 2.5f  * d
        paintStrokeGreen.strokeWidth  = 2.5f  * d
        paintStrokeRed.strokeWidth    = 2.5f  * d
        paintTextLarge.setShadowLayer(3f * d, 0f, 1.5f * d, Color.argb(180, 0, 0, 0))
        paintTextMed.setShadowLayer(2.5f * d, 0f, 1.2f * d, Color.argb(180, 0, 0, 0))
        paintTextSmall.setShadowLayer(2f * d, 0f, 1f * d, Color.argb(180, 0, 0, 0))

        // 4:3 game viewport centered horizontally, letterbox margins on both sides
        val viewportWidth = (h * 4f / 3f).coerceAtMost(w.toFloat())
        // Example with w=1000, h=480 at density 1: viewport width 640, left 180, right 820. A
        // narrow or portrait view caps the width at w, which leaves left at 0.
        val viewportLeft = (w - viewportWidth) / 2f
        val viewportRight = viewportLeft + viewportWidth

        // ---------- Joystick anchored Bottom-Left inside the left margin ----------
        
        // Drawn radius of the stick base
        stickRadius = 66.dp()
        // Thumb distance that maps to full analog deflection
        stickActiveRadius = 58.dp()

        // Center in the left letterbox if it is wide enough, otherwise keep a fixed edge spacing
        if (viewportLeft > stickRadius * 1.5f) {
            // In the example, 180 > 99, so the base sits at x=90, the middle of the left margin.
            stickCenterBaseX = viewportLeft / 2f
        } else {
            // The fallback caps the inset at a quarter of the width, so the base stays on narrow
            // views.
            stickCenterBaseX = 100.dp().coerceAtMost(w * 0.25f)
        }
        // The fire row is centred on this Y, so the joystick and FIRE line up vertically.
        stickCenterBaseY = h - 116.dp()
        // Origin and thumb reset to the base, which also recentres a stick that was in use during
        // a resize.
        stickOriginX = stickCenterBaseX
        stickOriginY = stickCenterBaseY
        stickThumbX = stickOriginX
        stickThumbY = stickOriginY

        // ---------- Right console: ONE Fire+Strafe console + Use ----------
        // Centered in the right letterbox when it is wide enough, else pinned to the right edge
        
        val rightMarginW = w - viewportRight
        // With the example's 180 px right margin (above 170 dp), the console is 156 dp wide. A
        // margin between 140 and 170 dp gives the margin minus 16 dp; anything smaller gives 132
        // dp.
        val buttonW = when {
            rightMarginW > 170.dp() -> 156.dp()
            rightMarginW > 140.dp() -> (rightMarginW - 16.dp()).coerceAtMost(156.dp())
            else -> 132.dp()
        }
        val baseRight: Float
        val baseLeft: Float
        // Example: 180 > 156, so the console is centred at 910 and spans 832..988. Otherwise it is
        // pinned 16 dp from the right edge and may overlap the viewport.
        if (rightMarginW > buttonW) {
            val rightMarginCenterX = viewportRight + rightMarginW / 2f
            baseLeft = rightMarginCenterX - buttonW / 2f
            baseRight = rightMarginCenterX + buttonW / 2f
        } else {
            baseRight = w - 16.dp()
            baseLeft = baseRight - buttonW
        }
        val btnH = 62.dp()
        val btnGap = 10.dp()

        // Pod background padding
        val podPad = 10.dp()
        val strafeW = 30.dp()
        val sideGap = 3.5f.dp()

        // Fire row, vertically centered on the joystick, with strafe wings on both sides
        val fireTop = stickCenterBaseY - btnH / 2f
        val fireBottom = stickCenterBaseY + btnH / 2f
        
        rectSideLeft.set(baseLeft, fireTop, baseLeft + strafeW, fireBottom)
        // FIRE fills the width between the two 30 dp wings, with a 3.5 dp gap on each side. A 156
        // dp console leaves 89 dp for FIRE.
        rectFire.set(baseLeft + strafeW + sideGap, fireTop, baseRight - strafeW - sideGap, fireBottom)
        rectSideRight.set(baseRight - strafeW, fireTop, baseRight, fireBottom)
        
        // Whole fire + strafe row
        rectFireStrafeConsole.set(baseLeft, fireTop, baseRight, fireBottom)

        // USE row above the fire row
        val useBottom = fireTop - btnGap
        val useTop = useBottom - btnH
        // The gap between the USE and FIRE rows belongs to neither visible button. The hit zone
        // below starts at useBottom, so touches in that gap fire. The hit zone also extends 1.5
        // pod paddings sideways and 2 paddings below, clamped to the view.
        rectUse.set(baseLeft, useTop, baseRight, useBottom)
        
        // Pod around both rows
        rectCluster.set(
            baseLeft - podPad,
            useTop - podPad,
            baseRight + podPad,
            fireBottom + podPad
        )
        
        // Enlarged fire hit zone from below the USE row, clamped to the view
        rectFireHitZone.set(
            baseLeft - podPad * 1.5f,
            useBottom,
            (baseRight + podPad * 1.5f).coerceAtMost(w.toFloat()),
            (fireBottom + podPad * 2f).coerceAtMost(h.toFloat())
        )

        // ---------- Yes/No FULLSCREEN PROMPT ----------
        val promptBtnW = 125.dp()
        val promptBtnH = 52.dp()
        // Prompt buttons sit at 64% of the view height, 24 dp apart either side of the horizontal
        // centre.
        val promptY = h * 0.64f
        rectPromptYes.set(w / 2f - promptBtnW - 12.dp(), promptY, w / 2f - 12.dp(), promptY + promptBtnH)
        rectPromptNo.set(w / 2f + 12.dp(), promptY, w / 2f + 12.dp() + promptBtnW, promptY + promptBtnH)

        // The panel is at most 88% of the width and 82% of the height, so small screens shrink the
        // cells rather than clip the panel.
        val panelW = 440.dp().coerceAtMost(w * 0.88f)
        val panelH = 275.dp().coerceAtMost(h * 0.82f)
        rectCheatPanel.set((w - panelW) / 2f, (h - panelH) / 2f, (w + panelW) / 2f, (h + panelH) / 2f)
        
        val closeW = 72.dp()
        val closeH = 30.dp()
        rectCheatClose.set(rectCheatPanel.right - closeW - 12.dp(), rectCheatPanel.top + 10.dp(), rectCheatPanel.right - 12.dp(), rectCheatPanel.top + 10.dp() + closeH)
        
        val gridLeft = rectCheatPanel.left + 14.dp()
        val gridTop = rectCheatPanel.top + 48.dp()
        val gridRight = rectCheatPanel.right - 14.dp()
        val gridBottom = rectCheatPanel.bottom - 14.dp()
        val cols = 3
        val rows = 4
        val gap = 8.dp()
        val cellW = (gridRight - gridLeft - (cols - 1) * gap) / cols
        val cellH = (gridBottom - gridTop - (rows - 1) * gap) / rows
        // Cells fill row by row in a 3-column, 4-row grid. For example, index 7 lands at row 2,
        // column 1.
        for (i in 0 until 12) {
            val r = i / cols
            val c = i % cols
            val cx = gridLeft + c * (cellW + gap)
            val cy = gridTop + r * (cellH + gap)
            cheatRects[i].set(cx, cy, cx + cellW, cy + cellH)
        }

        // Reading the mask here lays out the top bar right away, before the first onDraw.
        val initialUiMask = DoomBridge.nativeGetUiStateMask()
        updateDynamicTopBar(initialUiMask)
    }

    /**
     * Draws in stacking order: joystick, top bar, map heading, utility or weapon buttons, console
     * pod, USE, strafe wings and FIRE, full-screen prompt, then the cheat modal. A button's
     * pressed colour comes from isKeyHeld on the role map, not from engine state.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val uiMask = DoomBridge.nativeGetUiStateMask()
        // The layout is refreshed from the mask every frame, so buttons appear or vanish within
        // one redraw of a native state change.
        updateDynamicTopBar(uiMask)
        // ---------- Joystick ----------
        canvas.drawCircle(stickCenterBaseX, stickCenterBaseY, stickRadius, paintStickBg)
        canvas.drawCircle(stickCenterBaseX, stickCenterBaseY, stickRadius, paintBase)
        // The thumb radius is 38% of the base radius, about 25 dp for a 66 dp base.
        canvas.drawCircle(stickThumbX, stickThumbY, stickRadius * 0.38f, paintThumb)
        canvas.drawCircle(stickThumbX, stickThumbY, stickRadius * 0.38f, paintThumbBorder)

        // An empty rect means its mask bit is off. Each check both hides the button and matches
        // what handlePointerDown will accept.
        if (!rectEsc.isEmpty) {
            drawButton(canvas, rectEsc, if (isKeyHeld(DoomBridge.KEY_ESCAPE)) paintBtnPressed else paintBtnFill, paintStroke, "MENU", paintTextMed)
        }
        if (!rectEnter.isEmpty) {
            drawButton(canvas, rectEnter, if (isKeyHeld(DoomBridge.KEY_ENTER)) paintBtnPressed else paintBtnFill, paintStroke, "ENTER", paintTextMed)
        }
        if (!rectBack.isEmpty) {
            drawButton(canvas, rectBack, if (isKeyHeld(DoomBridge.KEY_BACKSPACE)) paintBtnPressed else paintBtnFill, paintStroke, "BACK", paintTextMed)
        }
        if (!rectYes.isEmpty) {
            drawButton(canvas, rectYes, if (isKeyHeld(DoomBridge.KEY_Y)) paintBtnPressed else paintBtnYes, paintStrokeGreen, "Y", paintTextMed)
        }
        if (!rectNo.isEmpty) {
            drawButton(canvas, rectNo, if (isKeyHeld(DoomBridge.KEY_N)) paintBtnPressed else paintBtnNo, paintStrokeRed, "N", paintTextMed)
        }
        if (!rectTab.isEmpty) {
            drawButton(canvas, rectTab, if (isKeyHeld(DoomBridge.KEY_TAB)) paintBtnPressed else paintBtnFill, paintStroke, "MAP", paintTextMed)
        }
        // The six automap rects are set together, so testing rectMapZoomIn covers the whole group.
        if (!rectMapZoomIn.isEmpty) {
            drawButton(canvas, rectMapZoomIn, if (isKeyHeld(DoomBridge.KEY_EQUALS)) paintBtnPressed else paintBtnFill, paintStrokeGold, "Z+", paintTextSmall)
            drawButton(canvas, rectMapZoomOut, if (isKeyHeld(DoomBridge.KEY_MINUS)) paintBtnPressed else paintBtnFill, paintStrokeGold, "Z-", paintTextSmall)
            
            // The follow button shows the current mode: gold PAN in free pan, green FLW while
            // following.
            val isFreePan = (uiMask and DoomBridge.UI_BIT_FREE_PAN) != 0 // free pan mode
            val flwFill = if (isFreePan) paintBtnTurn else paintBtnEnabled
            val flwStroke = if (isFreePan) paintStrokeGold else paintStrokeGreen
            val flwLabel = if (isFreePan) "PAN" else "FLW"
            
            drawButton(canvas, rectMapFollow, if (isKeyHeld(DoomBridge.KEY_F)) paintBtnPressed else flwFill, flwStroke, flwLabel, paintTextSmall)
            drawButton(canvas, rectMapGrid, if (isKeyHeld(DoomBridge.KEY_G)) paintBtnPressed else paintBtnFill, paintStroke, "GRID", paintTextSmall)
            drawButton(canvas, rectMapMark, if (isKeyHeld(DoomBridge.KEY_M)) paintBtnPressed else paintBtnFill, paintStroke, "MRK", paintTextSmall)
            drawButton(canvas, rectMapClear, if (isKeyHeld(DoomBridge.KEY_C)) paintBtnPressed else paintBtnFill, paintStroke, "CLR", paintTextSmall)
        }

        if (!rectMapHud.isEmpty) {
            val headingRaw = DoomBridge.nativeGetPlayerAngle()
            // Adding 0.5 then truncating rounds non-negative angles to the nearest degree, and %
            // 360 folds 359.6 (which rounds to 360) back to 0. A value still outside 0..359
            // matches no range and shows N.
            val headingInt = (headingRaw + 0.5f).toInt() % 360
            val cardinal = when {
                headingInt in 338..359 || headingInt in 0..22 -> "N"
                headingInt in 23..67 -> "NE"
                headingInt in 68..112 -> "E"
                headingInt in 113..157 -> "SE"
                headingInt in 158..202 -> "S"
                headingInt in 203..247 -> "SW"
                headingInt in 248..292 -> "W"
                headingInt in 293..337 -> "NW"
                else -> "N"
            }
            val isFreePan = (uiMask and DoomBridge.UI_BIT_FREE_PAN) != 0
            val modeStr = if (isFreePan) "FREE PAN (DRAG TO PAN)" else "FOLLOWING PLAYER"
            // Example: a heading of 7.4 becomes 7 and prints as 007° N.
            val hudText = "HEADING: %03d° %s  |  %s".format(headingInt, cardinal, modeStr)
            
            canvas.drawRoundRect(rectMapHud, 6.dp(), 6.dp(), paintBtnPod)
            canvas.drawRoundRect(rectMapHud, 6.dp(), 6.dp(), if (isFreePan) paintStrokeGold else paintStrokeGreen)
            canvas.drawText(hudText, rectMapHud.centerX(), rectMapHud.centerY() + 4.dp(), paintTextSmall)
        }

        // The seven utility rects are set together, so one check covers all of them.
        if (!rectQuickSave.isEmpty) {
            drawButton(canvas, rectQuickSave, if (isKeyHeld(DoomBridge.KEY_F6)) paintBtnPressed else paintBtnUse, paintStroke, "QSAVE", paintTextSmall)
            drawButton(canvas, rectQuickLoad, if (isKeyHeld(DoomBridge.KEY_F9)) paintBtnPressed else paintBtnUse, paintStroke, "QLOAD", paintTextSmall)
            drawButton(canvas, rectGamma, if (isKeyHeld(DoomBridge.KEY_F11)) paintBtnPressed else paintBtnFill, paintStrokeGold, "GAMMA", paintTextSmall)
            val hdLabel = when (upscaleMode) { 1 -> "HD: TEX"; 2 -> "HD: FULL"; else -> "HD: OFF" }
            val hdFill = if (upscaleMode > 0) paintBtnEnabled else paintBtnDisabled
            val hdStroke = if (upscaleMode > 0) paintStrokeGreen else paintStroke
            drawButton(canvas, rectUpscale, hdFill, hdStroke, hdLabel, paintTextSmall)
            // CHEATS toggles rather than holding a key, so it shows the pressed colour while the
            // modal is open.
            drawButton(canvas, rectCheats, if (cheatsModalOpen) paintBtnPressed else paintBtnStrafe, paintStrokeGold, "CHEATS", paintTextSmall)
            drawButton(canvas, rectWad, paintBtnTurn, paintStrokeGold, "WAD", paintTextSmall)
            val updFill = if (isUpdateAvailable) paintBtnEnabled else paintBtnTurn
            val updStroke = if (isUpdateAvailable) paintStrokeGreen else paintStrokeGold
            drawButton(canvas, rectUpdate, updFill, updStroke, "OTA", paintTextSmall)
            
            if (isUpdateAvailable) {
                // The badge dot sits 5 dp in from the OTA button's top-right corner.
                canvas.drawCircle(rectUpdate.right - 5.dp(), rectUpdate.top + 5.dp(), 3.5f.dp(), paintBadgeRed)
            }
        }

        // Only active slots have non-empty rects, as filled by updateDynamicTopBar.
        for (i in 0 until 7) {
            if (!weaponRects[i].isEmpty) {
                val wpnKey = 49 + i // KEY_1 is 49 up to KEY_7 which is 55
                drawButton(canvas, weaponRects[i], if (isKeyHeld(wpnKey)) paintBtnPressed else paintBtnFill, paintStroke, "${i + 1}", paintTextMed)
            }
        }

        // ---------- Pod behind the use / fire / strafe console ----------
        canvas.drawRoundRect(rectCluster, 20.dp(), 20.dp(), paintBtnPod)
        canvas.drawRoundRect(rectCluster, 20.dp(), 20.dp(), paintStrokePod)

        // USE ACTION BUTTON
        drawButton(canvas, rectUse, if (isKeyHeld(DoomBridge.KEY_USE)) paintBtnPressed else paintBtnUse, paintStrokeUse, "USE", paintTextLarge, 14.dp())
        
        // FIRE AND DIRECT STRAFES
        val isFiring = isKeyHeld(DoomBridge.KEY_FIRE)
        // A wing lights when any pointer holds its strafe key. A console touch that slid onto a
        // wing therefore shows both FIRE and that wing pressed.
        val strafeLeftDown = isKeyHeld(DoomBridge.KEY_STRAFE_L)
        val strafeRightDown = isKeyHeld(DoomBridge.KEY_STRAFE_R)

        // Left strafe wing button
        drawButton(canvas, rectSideLeft, if (strafeLeftDown) paintBtnPressed else paintBtnStrafe, if (strafeLeftDown) paintStrokeGold else paintStrokeStrafe, "◀", paintTextLarge, 12.dp())
        // Center FIRE button
        drawButton(canvas, rectFire, if (isFiring) paintBtnPressed else paintBtnFire, if (isFiring) paintStrokeGold else paintStrokeRed, "FIRE", paintTextLarge, 12.dp())
        // Right strafe wing button
        drawButton(canvas, rectSideRight, if (strafeRightDown) paintBtnPressed else paintBtnStrafe, if (strafeRightDown) paintStrokeGold else paintStrokeStrafe, "▶", paintTextLarge, 12.dp())

        // ---------- Full-screen Yes/No prompt buttons ----------
        if ((uiMask and DoomBridge.UI_BIT_YN) != 0) {
            // These share KEY_Y and KEY_N with the small top-bar pair, so holding either button
            // lights both.
            drawButton(canvas, rectPromptYes, if (isKeyHeld(DoomBridge.KEY_Y)) paintBtnPressed else paintBtnYes, paintStrokeGreen, "✔ YES (Y)", paintTextLarge)
            drawButton(canvas, rectPromptNo, if (isKeyHeld(DoomBridge.KEY_N)) paintBtnPressed else paintBtnNo, paintStrokeRed, "✖ NO (N)", paintTextLarge)
        }

        // ---------- Cheat modal on top of everything ----------
        if (cheatsModalOpen) {
            canvas.drawRoundRect(rectCheatPanel, 14.dp(), 14.dp(), paintModalBg)
            canvas.drawRoundRect(rectCheatPanel, 14.dp(), 14.dp(), paintStrokeGold)
            // The title x is a fixed 131 dp in from the panel's left edge, and the text is centred
            // on that point.
            canvas.drawText("DOOM CHEATS & LEVEL WARP", rectCheatPanel.left + 16.dp() + 115.dp(), rectCheatPanel.top + 29.dp(), paintTextMed)
            drawButton(canvas, rectCheatClose, paintBtnNo, paintStrokeRed, "CLOSE", paintTextSmall)
            // Cheat cells have no pressed state, because a tap triggers the cheat and closes the
            // modal at once.
            for (i in 0 until 12) {
                drawButton(canvas, cheatRects[i], paintBtnFill, paintStrokeGold, cheatLabels[i], paintTextSmall)
            }
        }

        // Keep redrawing periodically so native state changes show up
        postInvalidateDelayed(100)
    }

    /**
     * Fills, then outlines, a rounded rect and draws the label centred horizontally. The baseline
     * sits a fixed 5 dp below centre, so vertical centring is approximate and does not follow
     * textSize.
     */
    private fun drawButton(
        canvas: Canvas,
        rect: RectF,
        fillPaint: Paint,
        strokePaint: Paint,
        label: String,
        textPaint: Paint,
        cornerRadius: Float = 10.dp()
    ) {
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, strokePaint)
        val textY = rect.centerY() + 5.dp()
        canvas.drawText(label, rect.centerX(), textY, textPaint)
    }

    /**
     * Dispatches by masked action. Down and up events concern one pointer at actionIndex, while
     * ACTION_MOVE batches all pointers, so each one goes to handlePointerMove and untracked ones
     * fall through. Always returns true so the view keeps receiving the gesture, and invalidates
     * after each event to redraw pressed states.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val actionIndex = event.actionIndex
        val pid = event.getPointerId(actionIndex)

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                val x = event.getX(actionIndex)
                val y = event.getY(actionIndex)
                handlePointerDown(pid, x, y)
            }

            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until event.pointerCount) {
                    val movePid = event.getPointerId(i)
                    val mx = event.getX(i)
                    val my = event.getY(i)
                    handlePointerMove(movePid, mx, my)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
                handlePointerUp(pid)
            }

            MotionEvent.ACTION_CANCEL -> {
                // Cancel brings no further up events for these pointers, so every held key is
                // released and all roles are cleared here.
                resetAllInputs()
            }
        }
        invalidate()
        return true
    }

    /**
     * Stores the HoldKey role before sending the press, so isKeyHeld and the next draw already see
     * it. A second finger on the same button sends another press, and the release waits for the
     * last finger in handlePointerUp.
     */
    private fun pressAndHoldKey(pid: Int, doomKey: Int) {
        pointerRoles[pid] = PointerRole.HoldKey(doomKey)
        DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
        DoomBridge.nativeSendKey(1, doomKey)
    }

    /**
     * Gives a new pointer its role by testing regions in a fixed priority: cheat modal,
     * full-screen prompt, USE, fire console, top-bar buttons, menu drag, joystick, automap pan,
     * screen tap, then free look. The first match returns, so this order settles overlaps; a touch
     * on the console never reaches the joystick or look branches. The top bar is rebuilt first so
     * its rects match the current mask.
     */
    private fun handlePointerDown(pid: Int, x: Float, y: Float) {
        val uiMask = DoomBridge.nativeGetUiStateMask()
        updateDynamicTopBar(uiMask)

        if (cheatsModalOpen) {
            // A tap outside the panel or on CLOSE closes the modal. A tap on a cell triggers that
            // cheat index and closes it. A tap elsewhere inside the panel does nothing.
            if (rectCheatClose.contains(x, y) || !rectCheatPanel.contains(x, y)) {
                cheatsModalOpen = false
                DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            } else {
                for (i in 0 until 12) {
                    if (cheatRects[i].contains(x, y)) {
                        DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.MEDIUM_THUD.id)
                        DoomBridge.nativeTriggerCheat(i)
                        cheatsModalOpen = false
                        break
                    }
                }
            }
            // No role is stored, so later moves and the up event for this pointer are ignored.
            return
        }

        // Full-screen Yes/No prompt buttons
        if ((uiMask and DoomBridge.UI_BIT_YN) != 0) {
            // Tested before the console, so the prompt buttons win wherever they overlap it.
            if (rectPromptYes.contains(x, y)) { pressAndHoldKey(pid, DoomBridge.KEY_Y); return }
            if (rectPromptNo.contains(x, y))  { pressAndHoldKey(pid, DoomBridge.KEY_N); return }
        }

        // 1) USE ACTION BUTTON (Hold)
        if (rectUse.contains(x, y) || (y < rectUse.bottom && rectCluster.contains(x, y))) {
            // The second test extends USE into the pod padding above and beside the USE row:
            // anything inside the pod above rectUse.bottom counts.
            pressAndHoldKey(pid, DoomBridge.KEY_USE)
            return
        }

        // 2) FIRE AND STRAFE HIT AREA (Hold Fire + Strafe wings)
        if (rectFireStrafeConsole.contains(x, y) || rectFireHitZone.contains(x, y)) {
            // Hold Fire initially
            val role = PointerRole.FireAndStrafe(x, y)
            // Every console touch presses fire, even on a wing, so the wings act as fire plus
            // strafe.
            pointerRoles[pid] = role
            
            DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            DoomBridge.nativeSendKey(1, DoomBridge.KEY_FIRE)
            
            // Start strafing right away if the touch lands on a wing
            if (rectSideLeft.contains(x, y) || x <= rectFire.left) {
                // An x left of the FIRE button also covers the hit zone's padding beside the left
                // wing; the right side works the same way.
                role.activeStrafeKey = DoomBridge.KEY_STRAFE_L
                DoomBridge.nativeSendKey(1, DoomBridge.KEY_STRAFE_L)
            } else if (rectSideRight.contains(x, y) || x >= rectFire.right) {
                role.activeStrafeKey = DoomBridge.KEY_STRAFE_R
                DoomBridge.nativeSendKey(1, DoomBridge.KEY_STRAFE_R)
            }
            
            // Redraw pressed states
            postInvalidate()
            return
        }

        // 3) HOLD-TO-PRESS TOP BAR BUTTONS
        if (rectEsc.contains(x, y))       { pressAndHoldKey(pid, DoomBridge.KEY_ESCAPE); return }
        // Rects of hidden buttons are empty and never match, so this one list serves every UI
        // state.
        if (rectEnter.contains(x, y))     { pressAndHoldKey(pid, DoomBridge.KEY_ENTER); return }
        if (rectBack.contains(x, y))      { pressAndHoldKey(pid, DoomBridge.KEY_BACKSPACE); return }
        if (rectYes.contains(x, y))       { pressAndHoldKey(pid, DoomBridge.KEY_Y); return }
        if (rectNo.contains(x, y))        { pressAndHoldKey(pid, DoomBridge.KEY_N); return }
        if (rectTab.contains(x, y))       { pressAndHoldKey(pid, DoomBridge.KEY_TAB); return }
        if (rectMapZoomIn.contains(x, y)) { pressAndHoldKey(pid, DoomBridge.KEY_EQUALS); return }
        if (rectMapZoomOut.contains(x, y)) { pressAndHoldKey(pid, DoomBridge.KEY_MINUS); return }
        if (rectMapFollow.contains(x, y))  { pressAndHoldKey(pid, DoomBridge.KEY_F); return }
        if (rectMapGrid.contains(x, y))    { pressAndHoldKey(pid, DoomBridge.KEY_G); return }
        if (rectMapMark.contains(x, y))    { pressAndHoldKey(pid, DoomBridge.KEY_M); return }
        if (rectMapClear.contains(x, y))   { pressAndHoldKey(pid, DoomBridge.KEY_C); return }
        if (rectQuickSave.contains(x, y)) { pressAndHoldKey(pid, DoomBridge.KEY_F6); return }
        if (rectQuickLoad.contains(x, y)) { pressAndHoldKey(pid, DoomBridge.KEY_F9); return }
        if (rectGamma.contains(x, y))     { pressAndHoldKey(pid, DoomBridge.KEY_F11); return }

        if (rectUpscale.contains(x, y)) {
            // Adding 2 modulo 3 steps down: 2 becomes 1, 1 becomes 0, 0 becomes 2.
            upscaleMode = (upscaleMode + 2) % 3
            DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            DoomBridge.nativeSetUpscaleMode(upscaleMode)
            return
        }
        if (rectCheats.contains(x, y)) {
            // Toggles the modal. No role is stored for this pointer.
            cheatsModalOpen = !cheatsModalOpen
            DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            return
        }
        if (rectWad.contains(x, y)) {
            DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            DoomBridge.requestWadPicker()
            return
        }
        if (rectUpdate.contains(x, y)) {
            DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
            DoomBridge.requestUpdateCheck()
            return
        }
        for (i in 0 until 7) {
            if (weaponRects[i].contains(x, y)) {
                // Slot i is sent as key code 49 + i, the same code onDraw checks for its pressed
                // colour.
                pressAndHoldKey(pid, 49 + i)
                return
            }
        }

        // 4) MENU DRAGGING: a touch inside the viewport while a menu is active drives the menu cursor
        val viewportWidth = (height * 4f / 3f).coerceAtMost(width.toFloat())
        // Unlike onSizeChanged, this also derives the viewport height and top. A wide view is
        // capped by its height, so top is 0. A narrow 600x800 view gets width 600, height 450 and
        // top 175.
        val viewportHeight = (3f * viewportWidth / 4f).coerceAtMost(height.toFloat())
        val viewportLeft = (width - viewportWidth) / 2f
        val viewportTop = (height - viewportHeight) / 2f
        
        // Measured from the fixed base, not the moving origin. Both the menu test and the joystick
        // test use it.
        val distToCenter = Math.hypot((x - stickCenterBaseX).toDouble(), (y - stickCenterBaseY).toDouble()).toFloat()

        // The 0.85 factor keeps touches on the stick base for the joystick, even while a menu is
        // open.
        if (DoomBridge.nativeIsMenuActive() && distToCenter > stickRadius * 0.85f) {
            if (x in viewportLeft..(viewportLeft + viewportWidth) && y in viewportTop..(viewportTop + viewportHeight)) {
                // Only one menu-drag pointer exists at a time. A second finger here gets no role
                // at all.
                if (pointerRoles.values.any { it is PointerRole.MenuDrag }) return
                pointerRoles[pid] = PointerRole.MenuDrag
                DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
                // Example: a tap at the viewport centre sends 0.5, 0.5. The clamp keeps edge
                // touches within 0..1.
                val normX = ((x - viewportLeft) / viewportWidth).coerceIn(0f, 1f)
                val normY = ((y - viewportTop) / viewportHeight).coerceIn(0f, 1f)
                DoomBridge.nativeTouchScreen(normX, normY)
                return
            }
        }

        // 5) FLOATING JOYSTICK
        val isStickUsed = pointerRoles.values.any { it is PointerRole.Stick }
        
        // If close to the joystick base, or in the left letterbox on the lower part of the screen
        val inStickZone = distToCenter <= stickRadius * 1.45f || (x < viewportLeft && y > height * 0.4f)

        // A finger in the stick zone while the stick is already taken falls through to the later
        // branches.
        if (!isStickUsed && inStickZone) {
            pointerRoles[pid] = PointerRole.Stick
            // The origin jumps to the finger, so the stick floats: deflection starts at zero where
            // the touch lands.
            stickOriginX = x
            stickOriginY = y
            stickThumbX = x
            stickThumbY = y
            updateStickPosition(x, y)
            return
        }

        // 6) AUTOMAP PANNING
        val isAutomapActive = (uiMask and DoomBridge.UI_BIT_AUTOMAP) != 0
        // Inside the viewport or the right margin
        val isViewportOrRightMargin = (x in viewportLeft..(viewportLeft + viewportWidth)) || (x > viewportLeft + viewportWidth)
        // Excludes the top 50 dp strip around the top bar, so a near miss on a button does not
        // start a pan.
        val isOverButtonsBottom = rectCluster.contains(x, y) || rectFireHitZone.contains(x, y) || y <= 50.dp()
        
        // isViewportOrRightMargin amounts to x at or right of viewportLeft. The left margin stays
        // with the joystick and look.
        if (isAutomapActive && isViewportOrRightMargin && !isOverButtonsBottom) {
            pointerRoles[pid] = PointerRole.MapPan(x, y)
            return
        }

        // 7) Outside level gameplay a viewport touch is sent as a screen tap; otherwise the pointer becomes free look
        val isLevelActive = (uiMask and DoomBridge.UI_BIT_MAP) != 0
        // When the MAP bit is off, a touch inside the viewport is sent as a normalised tap instead
        // of becoming look.
        if (!isLevelActive && x in viewportLeft..(viewportLeft + viewportWidth) && y in viewportTop..(viewportTop + viewportHeight)) {
            val normX = ((x - viewportLeft) / viewportWidth).coerceIn(0f, 1f)
            val normY = ((y - viewportTop) / viewportHeight).coerceIn(0f, 1f)
            DoomBridge.nativeTouchScreen(normX, normY)
            return
        }

        // Any touch that reaches this point becomes free look, including touches in the margins
        // during a level.
        pointerRoles[pid] = PointerRole.Look(x, y)
    }

    /**
     * Maps raw stick Y in -1..1 to a forward speed, with a 0.07 deadzone and a two-part curve. The
     * first 65% of travel past the deadzone covers 0..0.5 and the rest covers 0.5..1; both parts
     * give 0.5 at the join, so there is no jump. Example: rawY 0.5 gives t = 0.43/0.93 ≈ 0.462,
     * wNorm ≈ 0.711, curve ≈ 0.660 and speed ≈ 0.33. rawY -1 gives -1.
     */
    private fun calcAnalogForward(rawY: Float): Float {
        val deadzone = 0.07f
        val absY = kotlin.math.abs(rawY)
        if (absY <= deadzone) return 0f
        val sign = if (rawY >= 0f) 1f else -1f
        // Subtracting the deadzone makes the output start from 0 just past it, instead of jumping
        // to a nonzero value.
        val effectiveY = absY - deadzone
        val maxRange = 1f - deadzone
        val t = (effectiveY / maxRange).coerceIn(0f, 1f)
        
        // Response curve: Slow Walking Zone [0.0 - 0.65] vs Accelerated Run Zone [0.65 - 1.0]
        val walkZone = 0.65f
        
        val playerSpeed = if (t <= walkZone) {
            val wNorm = t / walkZone // [0.0 - 1.0]
            // Quadratic ramp in walking pace for fine control at low speeds, output [0.0 - 0.5]
            val wCurve = 0.75f * wNorm + 0.25f * (wNorm * wNorm)
            0.5f * wCurve
        } else {
            val rNorm = (t - walkZone) / (1f - walkZone) // [0.0 - 1.0]
            // Running pace ramps from half up to full speed, output [0.5 - 1.0]
            val rCurve = 0.65f * rNorm + 0.35f * (rNorm * rNorm)
            0.5f * rCurve + 0.5f
        }
        
        return (sign * playerSpeed).coerceIn(-1f, 1f)
    }

    /**
     * Maps raw X to a turn rate whose deadzone grows with forward deflection. It is 0.08 up to
     * |rawY| 0.18, then 0.35*|rawY| capped at 0.25, reached near |rawY| 0.714. Example: rawX 0.5
     * with rawY 0 gives normX ≈ 0.457 and turn ≈ 0.308. With rawY 0.6 the deadzone is 0.21, normX
     * ≈ 0.367 and turn ≈ 0.228.
     */
    private fun calcAnalogTurn(rawX: Float, rawY: Float): Float {
        val absX = kotlin.math.abs(rawX)
        val absY = kotlin.math.abs(rawY)
        
        // Turning takes up joystick horizontal axis directly
        // With larger forward/back deflection the turn deadzone grows, so running straight does not drift
        val baseDeadzone = 0.08f
        val dynamicDeadzone = if (absY <= 0.18f) {
            baseDeadzone
        } else {
            maxOf(baseDeadzone, (0.35f * absY).coerceAtMost(0.25f))
        }
        if (absX <= dynamicDeadzone) return 0f
        
        val sign = if (rawX >= 0f) 1f else -1f
        val effectiveX = absX - dynamicDeadzone
        val maxRange = 1f - dynamicDeadzone
        val normX = (effectiveX / maxRange).coerceIn(0f, 1f)
        
        // A turnFactor rising from 0.4 to 1 makes the output 0.4n + 0.6n². That is gentle near
        // centre and exactly 1 at full deflection.
        val turnFactor = 0.4f + 0.6f * normX
        val playerTurnSpeed = turnFactor * normX
        
        return (sign * playerTurnSpeed).coerceIn(-1f, 1f)
    }

    /**
     * Turns a finger position into analog output, measuring deflection from the origin. Past
     * stickActiveRadius the origin is dragged behind the finger but held within half the base
     * radius of the base, so output saturates. Example at density 1 (active radius 58, base 66): a
     * finger 100 px right of a base-centred origin moves the origin to +42, clamped to +33. That
     * gives dx = 67 and rawX = 1, and the thumb is drawn at +66 on the ring.
     */
    private fun updateStickPosition(x: Float, y: Float) {
        var dx = x - stickOriginX
        var dy = y - stickOriginY
        val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()

        // Beyond the active radius the origin follows the finger, at most half the stick radius from the base
        if (dist > stickActiveRadius) {
            // The origin is placed exactly stickActiveRadius behind the finger, along the drag
            // direction.
            val ang = Math.atan2(dy.toDouble(), dx.toDouble())
            stickOriginX = x - (stickActiveRadius * Math.cos(ang)).toFloat()
            stickOriginY = y - (stickActiveRadius * Math.sin(ang)).toFloat()

            val maxDrift = stickRadius * 0.5f
            val originDx = stickOriginX - stickCenterBaseX
            val originDy = stickOriginY - stickCenterBaseY
            val originDist = Math.hypot(originDx.toDouble(), originDy.toDouble()).toFloat()
            if (originDist > maxDrift) {
                val oAng = Math.atan2(originDy.toDouble(), originDx.toDouble())
                stickOriginX = stickCenterBaseX + (maxDrift * Math.cos(oAng)).toFloat()
                stickOriginY = stickCenterBaseY + (maxDrift * Math.sin(oAng)).toFloat()
            }
            // Recomputed because the drift clamp can leave the finger farther than the active
            // radius. The coerceIn below then caps the value at 1.
            dx = x - stickOriginX
            dy = y - stickOriginY
        }

        // Limit visuals thumb inside bounds
        val vdx = x - stickCenterBaseX
        val vdy = y - stickCenterBaseY
        val vdist = Math.hypot(vdx.toDouble(), vdy.toDouble()).toFloat()
        if (vdist > stickRadius) {
            val vang = Math.atan2(vdy.toDouble(), vdx.toDouble())
            stickThumbX = stickCenterBaseX + (stickRadius * Math.cos(vang)).toFloat()
            stickThumbY = stickCenterBaseY + (stickRadius * Math.sin(vang)).toFloat()
        } else {
            stickThumbX = x
            stickThumbY = y
        }

        val rawX = (dx / stickActiveRadius).coerceIn(-1f, 1f)
        // Screen Y grows downward, so dy is negated to make an upward push positive.
        val rawY = (-dy / stickActiveRadius).coerceIn(-1f, 1f)

        // Apply forward and turn response curves
        val normY = calcAnalogForward(rawY)
        val normX = calcAnalogTurn(rawX, rawY)

        // Forward speed goes first and turn third. This overlay always passes 0 as the middle
        // argument.
        DoomBridge.nativeSendAnalog(normY, 0f, normX)
    }

    /**
     * Applies one pointer's new position according to its role. Pointers with no role are ignored:
     * handled taps, modal touches and a second menu drag.
     */
    private fun handlePointerMove(pid: Int, x: Float, y: Float) {
        when (val role = pointerRoles[pid]) {
            is PointerRole.Stick -> {
                updateStickPosition(x, y)
            }
            is PointerRole.MenuDrag -> {
                // If the menu closes mid-drag, the role stays but moves are dropped until the
                // finger lifts.
                if (DoomBridge.nativeIsMenuActive()) {
                    val viewportWidth = (height * 4f / 3f).coerceAtMost(width.toFloat())
                    val viewportLeft = (width - viewportWidth) / 2f
                    // Only the horizontal position is sent; vertical motion does not affect the
                    // menu drag.
                    val normX = ((x - viewportLeft) / viewportWidth).coerceIn(0f, 1f)
                    DoomBridge.nativeDragMenu(normX)
                }
            }
            is PointerRole.MapPan -> {
                val dx = x - role.lastX
                val dy = y - role.lastY
                role.lastX = x
                role.lastY = y
                if (dx != 0f || dy != 0f) {
                    val viewportWidth = (height * 4f / 3f).coerceAtMost(width.toFloat())
                    // Scale drag distance to a 320-unit wide viewport
                    val scaleFactor = 320f / viewportWidth.coerceAtLeast(1f)
                    // Example: a 640 px viewport gives a factor of 0.5, so a 20 px drag pans 10
                    // units. coerceAtLeast avoids dividing by zero before layout.
                    DoomBridge.nativePanAutomap(dx * scaleFactor, dy * scaleFactor)
                }
            }
            is PointerRole.Look -> {
                val dx = x - role.lastX
                val dy = y - role.lastY
                role.lastX = x
                role.lastY = y
                // Raw pixel deltas are passed on unscaled. Zero deltas, which occur when only
                // another finger moved, are skipped.
                if (dx != 0f || dy != 0f) DoomBridge.nativeSendLook(dx, dy)
            }
            is PointerRole.FireAndLook -> {
                val dx = x - role.lastX
                val dy = y - role.lastY
                role.lastX = x
                role.lastY = y
                if (dx != 0f || dy != 0f) DoomBridge.nativeSendLook(dx, dy)
            }
            is PointerRole.FireAndStrafe -> {
                // Sliding onto the left or right wing switches the strafe key.
                val currentStrafeKey = when {
                    // Uses the absolute x, so sliding off the console sideways keeps strafing that
                    // way. Moving back over FIRE gives 0, which means fire only.
                    x <= rectFire.left || rectSideLeft.contains(x, y) -> DoomBridge.KEY_STRAFE_L
                    x >= rectFire.right || rectSideRight.contains(x, y) -> DoomBridge.KEY_STRAFE_R
                    else -> 0
                }
                if (currentStrafeKey != role.activeStrafeKey) {
                    val oldKey = role.activeStrafeKey
                    // The role's key is updated before isKeyHeld runs, so this pointer no longer
                    // counts as holding the old key.
                    role.activeStrafeKey = currentStrafeKey
                    
                    // Release the previous strafe key unless another pointer still holds it
                    if (oldKey != 0 && !isKeyHeld(oldKey)) {
                        DoomBridge.nativeSendKey(0, oldKey)
                    }
                    // Press the new strafe key
                    if (currentStrafeKey != 0) {
                        DoomBridge.nativeSendKey(1, currentStrafeKey)
                        DoomBridge.onHapticEvent(DoomHapticsManager.HapticType.TICK.id)
                    }
                    postInvalidate() // Redraw pressed states
                }
            }
            else -> {}
        }
    }

    /**
     * Removes the role first, so every isKeyHeld check below sees only other pointers, and a key
     * shared with another finger stays pressed. The Stick case snaps the stick back to the base
     * and sends zero analog.
     */
    private fun handlePointerUp(pid: Int) {
        when (val role = pointerRoles.remove(pid)) {
            is PointerRole.Stick -> {
                stickOriginX = stickCenterBaseX
                stickOriginY = stickCenterBaseY
                stickThumbX = stickCenterBaseX
                stickThumbY = stickCenterBaseY
                DoomBridge.nativeSendAnalog(0f, 0f, 0f)
            }
            is PointerRole.FireAndLook -> {
                if (!isKeyHeld(DoomBridge.KEY_FIRE)) DoomBridge.nativeSendKey(0, DoomBridge.KEY_FIRE)
            }
            is PointerRole.FireAndStrafe -> {
                if (role.activeStrafeKey != 0 && !isKeyHeld(role.activeStrafeKey)) {
                    DoomBridge.nativeSendKey(0, role.activeStrafeKey)
                }
                if (!isKeyHeld(DoomBridge.KEY_FIRE)) {
                    DoomBridge.nativeSendKey(0, DoomBridge.KEY_FIRE)
                }
                postInvalidate()
            }
            is PointerRole.HoldKey -> {
                if (!isKeyHeld(role.doomKey)) DoomBridge.nativeSendKey(0, role.doomKey)
            }
            else -> {}
        }
    }

    /**
     * Releases every key held by any role without the shared-key check, because all roles are
     * cleared together; a key held by two pointers is released once per pointer. It then recentres
     * the stick and sends zero analog.
     */
    private fun resetAllInputs() {
        for (role in pointerRoles.values) {
            when (role) {
                is PointerRole.FireAndLook -> {
                    DoomBridge.nativeSendKey(0, DoomBridge.KEY_FIRE)
                }
                is PointerRole.FireAndStrafe -> {
                    if (role.activeStrafeKey != 0) DoomBridge.nativeSendKey(0, role.activeStrafeKey)
                    DoomBridge.nativeSendKey(0, DoomBridge.KEY_FIRE)
                }
                is PointerRole.HoldKey -> {
                    DoomBridge.nativeSendKey(0, role.doomKey)
                }
                else -> {}
            }
        }
        // Clearing after the loop avoids changing the map while iterating over it.
        pointerRoles.clear()
        stickOriginX = stickCenterBaseX
        stickOriginY = stickCenterBaseY
        stickThumbX = stickCenterBaseX
        stickThumbY = stickCenterBaseY
        DoomBridge.nativeSendAnalog(0f, 0f, 0f)
    }
}
