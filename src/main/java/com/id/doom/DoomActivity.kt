/*
 * Hosts the native DOOM engine in a full-screen activity and connects Android input, dialogs and
 * update flows to it through DoomBridge. onCreate wires bridge and update callbacks, picks an IWAD
 * through WadManager, builds the surface and touch overlay, then starts the native session. A
 * crash guard in shared preferences is armed before a new native session starts and disarmed on
 * the first rendered frame, so a launch that never draws a frame falls back to the bundled WAD
 * next time. The WAD, recovered-save and restore dialogs chain into one another and end in
 * WadManager calls, a process restart or a document picker. Update checks and APK downloads run
 * through UpdateManager with progress dialogs, and onDestroy clears every static listener before
 * stopping the engine.
 */
package com.id.doom

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class DoomActivity : ComponentActivity() {

    /**
     * Assigned in onCreate and used for the rest of the activity's life.
     */
    private lateinit var surfaceView: DoomSurfaceView
    /**
     * Assigned in onCreate after the update-availability callback is registered, which is why that
     * callback checks isInitialized before touching it.
     */
    private lateinit var touchOverlay: DoomTouchOverlay
    private lateinit var hapticsManager: DoomHapticsManager
    private lateinit var wadManager: WadManager
    private lateinit var updateManager: UpdateManager
    /**
     * Blocks a second manual check while one is running. It is set in checkManualUpdate and
     * cleared when the UpdateManager callback returns.
     */
    private var isCheckingUpdate = false

    /**
     * Registered as a property initializer so it exists before the activity is started, which the
     * result API requires. The callback consumes pendingExportSaveFile, so the file must be stored
     * before launch() is called.
     */
    private val exportSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri: Uri? ->
        val fileToExport = pendingExportSaveFile
        // Cleared even when the picker is cancelled (uri is null), so a stale file can never be
        // exported by a later, unrelated result.
        pendingExportSaveFile = null
        if (uri != null && fileToExport != null) {
            val success = wadManager.exportSaveToUri(fileToExport, uri)
            if (success) {
                Toast.makeText(this, "Exported ${fileToExport.name} successfully", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Failed to export save file", Toast.LENGTH_LONG).show()
            }
        }
    }

    private var pendingExportSaveFile: java.io.File? = null

    /**
     * Picks any document, copies it in through WadManager.importCustomWad and restarts the process
     * on success; a null path means the import was rejected.
     */
    private val openWadLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            val displayName = queryDisplayName(uri)
            val importedPath = wadManager.importCustomWad(uri, displayName)
            if (importedPath != null) {
                Log.i(TAG, "Imported WAD path: $importedPath — restarting engine")
                // A restart rather than an in-place reload: the native engine only takes its IWAD
                // at nativeInit.
                restartWithSelectedWad()
            } else {
                Toast.makeText(this, "Failed to import WAD: file must be a valid base-game IWAD containing PLAYPAL, COLORMAP, and E1M1/MAP01", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resolves a file name in three steps: the provider's DISPLAY_NAME column, then the URI's last
     * path segment cut after the last '/' and ':', then a fixed default. For example, a segment of
     * "primary:Games/DOOM2.WAD" gives "DOOM2.WAD".
     */
    private fun queryDisplayName(uri: Uri): String {
        var name: String? = null
        try {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) {
                        name = cursor.getString(nameIndex)
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not resolve DISPLAY_NAME for $uri", e)
        }
        if (name.isNullOrBlank()) {
            name = uri.lastPathSegment?.substringAfterLast('/')?.substringAfterLast(':')
        }
        // Blank results from both sources end in the default name, so callers always get a
        // non-blank string.
        return if (!name.isNullOrBlank()) name!! else "custom.wad"
    }

    /**
     * Finishes this activity, queues a fresh launch of the app with CLEAR_TOP and NEW_TASK, then
     * ends the whole process so no native engine state carries over into the relaunched session.
     */
    private fun restartWithSelectedWad() {
        val intent = packageManager.getLaunchIntentForPackage(packageName)
        intent?.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        finish()
        if (intent != null) {
            startActivity(intent)
        }
        Runtime.getRuntime().exit(0)
    }

    private val heldGamepadButtons = mutableSetOf<Pair<Int, Int>>() // (deviceId, keyCode)

    /**
     * Builds one list: installed WADs first, then three fixed actions after them. Their positions
     * are recorded, so with two WADs installed, import is index 2, recovered saves 3 and update
     * check 4.
     */
    private fun showWadSelectorDialog() {
        val wadList = wadManager.listInstalledWads()
        val activeName = wadManager.getActiveWadName()
        val quarantinedList = wadManager.listQuarantinedSaves()
        
        val namesList = wadList.map { file ->
            val status = if (file.name.equals(activeName, ignoreCase = true)) " ✔ (Active)" else ""
            "${file.name}$status"
        }.toMutableList()
        
        val importIndex = namesList.size
        namesList.add("＋ Import .WAD File (DOOM.WAD / DOOM2.WAD)...")
        
        val recoveredIndex = namesList.size
        // The count is read when the dialog opens and is not refreshed while it is shown.
        val recoveredLabel = if (quarantinedList.isNotEmpty()) " (${quarantinedList.size} found)" else ""
        namesList.add("📦 Recovered Saves Browser / Restore$recoveredLabel...")
        
        val updateIndex = namesList.size
        val updateLabel = if (UpdateManager.isUpdateAvailable) " ★(Update Available!)" else ""
        namesList.add("🔄 Check for Updates (v${BuildConfig.VERSION_NAME})$updateLabel...")
        
        AlertDialog.Builder(this)
            .setTitle("DOOM WAD & Game Manager")
            .setItems(namesList.toTypedArray()) { _, which ->
                if (which < wadList.size) {
                    val target = wadList[which]
                    // Picking the WAD that is already active does nothing, which avoids a needless
                    // restart.
                    if (!target.name.equals(activeName, ignoreCase = true)) {
                        wadManager.setActiveWadName(target.name)
                        restartWithSelectedWad()
                    }
                } else if (which == importIndex) {
                    openWadLauncher.launch(arrayOf("*/*"))
                } else if (which == recoveredIndex) {
                    showQuarantinedSavesDialog()
                } else if (which == updateIndex) {
                    checkManualUpdate()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Entry point of the recovery chain: a slot list, then the action dialog, then the destination
     * WAD, then the destination slot. The Back button of the action dialog returns here.
     */
    private fun showQuarantinedSavesDialog() {
        val quarantined = wadManager.listQuarantinedSaves()
        if (quarantined.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("Recovered Saves")
                .setMessage("No quarantined saves found in _recovered_v133 or _recovered_pre133.")
                .setPositiveButton("OK", null)
                .show()
            // Early return so that an empty setItems list is never shown.
            return
        }

        val namesList = quarantined.map { item ->
            "Slot ${item.slotIndex}: \"${item.description}\" [${item.sourceBucket}]"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Select Recovered Save Slot")
            .setItems(namesList) { _, index ->
                val selected = quarantined[index]
                showRecoveredSaveActionDialog(selected)
            }
            .setNegativeButton("Close", null)
            .show()
    }

    /**
     * Offers either a restore into an installed WAD or an export through the document picker.
     */
    private fun showRecoveredSaveActionDialog(item: WadManager.QuarantinedSaveSlot) {
        val actions = arrayOf("Restore to an IWAD Save Slot...", "Export Save File (.dsg) via Files...")
        AlertDialog.Builder(this)
            .setTitle("Slot ${item.slotIndex}: \"${item.description}\"")
            .setItems(actions) { _, which ->
                if (which == 0) {
                    showSelectTargetWadForRestoreDialog(item)
                } else {
                    pendingExportSaveFile = item.file
                    // Every character outside letters, digits, '_' and '-' becomes '_'. For
                    // example, slot 3 with description "E1 Hangar!" gives
                    // "doomsav3_E1_Hangar_.dsg".
                    val safeName = "doomsav${item.slotIndex}_${item.description.replace(Regex("[^a-zA-Z0-9_-]"), "_")}.dsg"
                    exportSaveLauncher.launch(safeName)
                }
            }
            .setNegativeButton("Back") { _, _ -> showQuarantinedSavesDialog() }
            .show()
    }

    /**
     * Keeps targetNames alongside the display labels so that the clicked index maps to the bare
     * file name, without the "(Active)" suffix.
     */
    private fun showSelectTargetWadForRestoreDialog(item: WadManager.QuarantinedSaveSlot) {
        val installed = wadManager.listInstalledWads()
        val activeName = wadManager.getActiveWadName()
        val targetNames = installed.map { it.name }
        val displayLabels = targetNames.map { name ->
            if (name.equals(activeName, ignoreCase = true)) "$name (Active)" else name
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Choose Destination IWAD")
            .setItems(displayLabels) { _, wadIdx ->
                val targetWad = targetNames[wadIdx]
                showSelectTargetSlotForRestoreDialog(item, targetWad)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Offers six slots, 0 to 5, each tagged Occupied or Empty and marking the slot the quarantined
     * save came from.
     */
    private fun showSelectTargetSlotForRestoreDialog(item: WadManager.QuarantinedSaveSlot, targetWad: String) {
        val slotLabels = (0..5).map { slot ->
            val targetFile = wadManager.getTargetSaveFile(targetWad, slot)
            val status = if (targetFile.exists()) "(Occupied)" else "(Empty)"
            val originalMark = if (slot == item.slotIndex) " ★Original Slot" else ""
            "Slot $slot $status$originalMark"
        }.toTypedArray()

        AlertDialog.Builder(this)
            .setTitle("Restore to $targetWad")
            .setItems(slotLabels) { _, targetSlot ->
                val targetFile = wadManager.getTargetSaveFile(targetWad, targetSlot)
                // Existence is checked again on click, because the labels were computed when the
                // dialog opened.
                if (targetFile.exists()) {
                    AlertDialog.Builder(this)
                        .setTitle("Slot $targetSlot Already Occupied")
                        .setMessage("Target $targetWad already has a save in Slot $targetSlot. Overwrite it (a .bak backup of the current slot will be preserved alongside the quarantined original)?")
                        .setPositiveButton("Backup & Overwrite") { _, _ ->
                            val success = wadManager.restoreQuarantinedSave(item, targetWad, targetSlot, true)
                            if (success) {
                                Toast.makeText(this, "Restored to $targetWad Slot $targetSlot (previous slot backed up)", Toast.LENGTH_LONG).show()
                            } else {
                                Toast.makeText(this, "Failed to restore save slot", Toast.LENGTH_LONG).show()
                            }
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                } else {
                    val success = wadManager.restoreQuarantinedSave(item, targetWad, targetSlot, false)
                    if (success) {
                        Toast.makeText(this, "Restored to $targetWad Slot $targetSlot", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(this, "Failed to restore save slot", Toast.LENGTH_LONG).show()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The order matters: bridge callbacks and the first-frame listener are registered before
     * nativeInit, the crash-guard flag is read before it is armed again, and views are in place
     * before the engine starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupEdgeToEdge()

        // Back never closes the activity. It is turned into an escape key press for the engine
        // instead.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                DoomBridge.nativeSendKey(1, DoomBridge.KEY_ESCAPE)
                // Releases the key 60 ms later instead of at once, so the engine sees the key held
                // before it goes up.
                window.decorView.postDelayed({
                    DoomBridge.nativeSendKey(0, DoomBridge.KEY_ESCAPE)
                }, 60L)
            }
        })

        // Initialize haptics manager and listener bridge
        hapticsManager = DoomHapticsManager(this)
        // Bridge callbacks may arrive off the main thread. The ones that touch UI below go through
        // runOnUiThread.
        DoomBridge.hapticListener = { typeId ->
            hapticsManager.triggerHaptic(typeId)
        }

        // Register Quit and WAD Picker listeners
        DoomBridge.quitListener = {
            runOnUiThread {
                finishAndRemoveTask()
            }
        }

        DoomBridge.wadPickerListener = {
            runOnUiThread {
                showWadSelectorDialog()
            }
        }

        DoomBridge.updateCheckListener = {
            runOnUiThread {
                checkManualUpdate()
            }
        }

        // Initialize Update Manager and Background Check
        updateManager = UpdateManager(this)
        // A static callback, so it is set back to null in onDestroy.
        UpdateManager.onUpdateAvailabilityChanged = { available ->
            runOnUiThread {
                if (::touchOverlay.isInitialized) {
                    touchOverlay.isUpdateAvailable = available
                }
            }
        }

        // Set up WAD manager and resolve the IWAD to launch
        val prefs = getSharedPreferences("doom_engine_recovery", Context.MODE_PRIVATE)
        wadManager = WadManager(this)

        // A flag still true at this point means the previous launch armed the guard and never
        // reached its first frame.
        val crashedOnBoot = prefs.getBoolean("crashed_on_boot", false)
        val iwadPath = if (crashedOnBoot) {
            Log.w(TAG, "Previous launch detected native crash. Restoring pristine bundled doom1.wad.")
            // Cleared with commit() before the default WAD is restored, so the recovery runs only
            // once per detected crash.
            prefs.edit().putBoolean("crashed_on_boot", false).commit()
            wadManager.forceRestoreDefaultWad()
        } else {
            wadManager.setupDefaultWad()
        }

        // Layout root frame (FILL screen)
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        // Add SurfaceView (matches native DOOM viewport display)
        surfaceView = DoomSurfaceView(this)
        // WRAP_CONTENT with CENTER gravity lets DoomSurfaceView size itself, with any leftover
        // area showing the black root background.
        surfaceView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )

        // Add On-screen Touch Controls Overlay
        touchOverlay = DoomTouchOverlay(this)
        touchOverlay.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        touchOverlay.isUpdateAvailable = UpdateManager.isUpdateAvailable

        rootLayout.addView(surfaceView)
        // Added after the surface view, so the overlay is drawn on top and receives touches first.
        rootLayout.addView(touchOverlay)
        setContentView(rootLayout)

        // Register first-frame listener so we can disarm crash-guard when
        // the native engine successfully renders its first frame.
        DoomBridge.firstFrameListener = { nativeSession ->
            runOnUiThread {
                Log.i(TAG, "Native engine rendered first frame successfully for session $nativeSession — disarming crash guard")
                // commit() writes synchronously so the disarm is on disk
                // even if the native library crashes right afterwards.
                prefs.edit().putBoolean("crashed_on_boot", false).commit()
            }
        }

        // Bring up native game loop, running in its own DOOM thread.
        // A positive prepared session means this launch starts a new native
        // session: arm the crash guard before starting it. Reattaching to an
        // already-running session leaves the guard untouched.
        // commit() ensures the arm is on disk before nativeInit() hands
        // control to the DOOM thread.
        Log.i(TAG, "Initializing DOOM engine with IWAD: $iwadPath")
        // A positive value means a new native session was prepared. Zero or less means an engine
        // thread is already running and is being reattached.
        val preparedSession = DoomBridge.nativePrepareInit()
        if (preparedSession > 0) {
            Log.i(TAG, "Durably arming crash guard for new DOOM engine session $preparedSession before thread start")
            prefs.edit().putBoolean("crashed_on_boot", true).commit()
        } else {
            Log.i(TAG, "Reconnecting to existing running DOOM engine thread — crash guard remains disarmed")
        }

        val saveDirPath = wadManager.getSaveDirectory().absolutePath
        // Always called, both for a new session and for a reattach. Only the arming of the guard
        // depends on preparedSession.
        DoomBridge.nativeInit(iwadPath, saveDirPath)

        // Check for updates on startup
        window.decorView.postDelayed({
            if (!isFinishing && !isDestroyed) {
                updateManager.checkForUpdates(false) { result ->
                    result.onSuccess { updateInfo ->
                        if (updateInfo != null && !isFinishing && !isDestroyed) {
                            showUpdatePrompt(updateInfo)
                        }
                    }
                }
            }
        }, 3500L)
    }

    override fun onResume() {
        super.onResume()
        // Paired with nativeSetPaused(true) in onPause, so the engine runs only while the activity
        // is in the foreground.
        DoomBridge.nativeSetPaused(false)

        // Resume a staged update install that was waiting for the unknown-source
        // permission grant, once that permission is available.
        val pending = updateManager.pendingInstallFile
        // The install starts only once the file still exists and the package-install permission
        // has been granted. The pending file is cleared first, so the install is launched only
        // once.
        if (pending != null && pending.exists() && packageManager.canRequestPackageInstalls()) {
            updateManager.pendingInstallFile = null
            updateManager.launchInstallIntent(this, pending)
        }
    }

    override fun onPause() {
        super.onPause()
        // Forgets every held gamepad button, so after resuming, the next press of any mapped
        // button counts as a fresh press.
        heldGamepadButtons.clear()
        DoomBridge.nativeSetPaused(true)
    }

    /**
     * Keeps the screen on, lets the content draw behind system bars and the display cutout, and
     * hides the bars. A swipe shows them only briefly.
     */
    private fun setupEdgeToEdge() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        
        // Hide system bars
        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Always draw into the display cutout area
        window.attributes.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
    }

    // Maps gamepad buttons to the engine's key codes
    private fun gamepadKey(keyCode: Int): Int? = when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_A -> DoomBridge.KEY_USE
        KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2 -> DoomBridge.KEY_RSHIFT
        KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2 -> DoomBridge.KEY_FIRE
        KeyEvent.KEYCODE_BUTTON_START -> DoomBridge.KEY_ESCAPE
        KeyEvent.KEYCODE_BUTTON_SELECT -> DoomBridge.KEY_TAB
        else -> null
    }

    /**
     * Returns false for events without a KeyEvent, for events not from a gamepad or joystick, and
     * for unmapped buttons, so those reach the default handling. Mapped buttons are always
     * consumed.
     */
    private fun handleGamepadKey(keyCode: Int, event: KeyEvent?, pressed: Boolean): Boolean {
        val e = event ?: return false
        if (!e.isFromSource(InputDevice.SOURCE_GAMEPAD) && !e.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false
        val doomKey = gamepadKey(keyCode) ?: return false

        // Protect against auto-repeat causing multiple KEYDOWN events in Doom
        val wasHeld = heldGamepadButtons.any { gamepadKey(it.second) == doomKey }
        // The device ID is part of the key, so the same button on two controllers counts as two
        // held buttons.
        val buttonId = Pair(e.deviceId, keyCode)

        if (pressed) {
            // A repeated key-down adds a pair that is already in the set. wasHeld and isNowHeld
            // are then both true, and no second press is sent.
            heldGamepadButtons.add(buttonId)
        } else {
            heldGamepadButtons.remove(buttonId)
        }

        val isNowHeld = heldGamepadButtons.any { gamepadKey(it.second) == doomKey }
        if (wasHeld != isNowHeld) {
            DoomBridge.nativeSendKey(if (isNowHeld) 1 else 0, doomKey)
        }
        return true // Consume the event for game mappings!
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (handleGamepadKey(keyCode, event, true)) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (handleGamepadKey(keyCode, event, false)) return true
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Only joystick-source motion is taken. Each event sends all three axis values at once, with
     * no dead zone applied here.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            val leftX = event.getAxisValue(MotionEvent.AXIS_X)
            val leftY = event.getAxisValue(MotionEvent.AXIS_Y)
            val rightX = event.getAxisValue(MotionEvent.AXIS_Z)
            
            // Pushing the left stick up reports negative Y, so invert it for forward movement
            val forward = -leftY 
            DoomBridge.nativeSendAnalog(forward, leftX, rightX)
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Shows a non-cancelable spinner until UpdateManager calls back. Then it offers the update
     * prompt, an up-to-date notice or an error dialog.
     */
    private fun checkManualUpdate() {
        if (isCheckingUpdate) return
        // Set before the request starts, so a second trigger from the bridge or the menu returns
        // at once.
        isCheckingUpdate = true

        val density = resources.displayMetrics.density

        // Show checking status loading dialog
        val progressBar = ProgressBar(this).apply {
            isIndeterminate = true
        }
        val statusText = TextView(this).apply {
            text = "Checking GitHub for updates..."
            // Sizes are in dp converted to pixels. For example, 20 dp at density 2.75 is 55 px.
            setPadding(0, (12 * density).toInt(), 0, 0)
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (20 * density).toInt(),
                (20 * density).toInt(),
                (20 * density).toInt(),
                (20 * density).toInt()
            )
            addView(progressBar)
            addView(statusText)
        }

        val checkDialog = AlertDialog.Builder(this)
            .setTitle("DOOM OTA Updater")
            .setView(container)
            .setCancelable(false)
            .create()
        checkDialog.show()

        updateManager.checkForUpdates(true) { result ->
            isCheckingUpdate = false
            if (isFinishing || isDestroyed) return@checkForUpdates
            checkDialog.dismiss()

            result.onSuccess { updateInfo ->
                if (updateInfo != null) {
                    showUpdatePrompt(updateInfo)
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("DOOM is Up to Date")
                        .setMessage("You are running the latest version of DOOM:\nv${BuildConfig.VERSION_NAME} (code ${BuildConfig.VERSION_CODE})")
                        .setPositiveButton("OK", null)
                        .show()
                }
            }.onFailure { error ->
                AlertDialog.Builder(this)
                    .setTitle("Update Check Failed")
                    .setMessage("Could not connect to GitHub Releases:\n${error.localizedMessage ?: error.message}\n\nPlease check your internet connection.")
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }

    /**
     * Public so that it can be called from both the startup check and the manual check.
     */
    fun showUpdatePrompt(updateInfo: UpdateManager.UpdateInfo) {
        // The release notes are trimmed, cut to the first ten lines, then to 500 characters, which
        // keeps the dialog message short.
        val notesPreview = updateInfo.releaseNotes.trim().lines().take(10)
            .joinToString("\n").take(500)

        AlertDialog.Builder(this)
            .setTitle("⚡ DOOM Update Available!")
            .setMessage(
                "A newer version of DOOM is available on GitHub Releases:\n\n" +
                    "• Current Version: v${BuildConfig.VERSION_NAME}\n" +
                    "• Latest Version:  ${updateInfo.tagName} (${UpdateManager.formatBytes(updateInfo.apkSize)})\n\n" +
                    (if (notesPreview.isNotBlank()) "Changelog:\n$notesPreview\n\n" else "") +
                    "Would you like to download and install this update now?"
            )
            .setPositiveButton("Update Now") { _, _ ->
                startApkDownload(updateInfo)
            }
            .setNegativeButton("Later", null)
            .setNeutralButton("View on GitHub") { _, _ ->
                try {
                    startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, Uri.parse(updateInfo.htmlUrl)))
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to open release URL", e)
                }
            }
            .show()
    }

    /**
     * Runs the download on a single background thread and polls isCanceled through a lambda.
     * Progress and the result are posted back to the main thread, and every UI update is skipped
     * once cancelled or finishing.
     */
    private fun startApkDownload(updateInfo: UpdateManager.UpdateInfo) {
        // Captured by the Cancel button, the cancel-check lambda and the posted UI blocks. It is
        // set only from the dialog button; atomic, so the download thread sees the cancel.
        val isCanceled = java.util.concurrent.atomic.AtomicBoolean(false)
        val density = resources.displayMetrics.density

        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
            progress = 0
        }
        val statusText = TextView(this).apply {
            text = "Connecting to GitHub Releases..."
            setPadding(0, (10 * density).toInt(), 0, 0)
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(
                (20 * density).toInt(),
                (20 * density).toInt(),
                (20 * density).toInt(),
                (20 * density).toInt()
            )
            addView(progressBar)
            addView(statusText)
        }

        val downloadsDialog = AlertDialog.Builder(this)
            .setTitle("Downloading DOOM ${updateInfo.tagName}")
            .setView(container)
            .setNegativeButton("Cancel") { _, _ ->
                isCanceled.set(true)
            }
            .setCancelable(false)
            .create()
        downloadsDialog.show()

        val totalSize = updateInfo.apkSize

        val executorService = java.util.concurrent.Executors.newSingleThreadExecutor()
        executorService.execute {
            try {
                val file = updateManager.downloadApk(
                    updateInfo,
                    { isCanceled.get() },
                    { bytesDownloaded, fileSize ->
                        val size = if (fileSize > 0) fileSize else totalSize
                        // Integer math. For example, 2,500,000 of 10,000,000 bytes gives 25. A
                        // size of zero shows 0% instead of dividing.
                        val percent = if (size > 0) (bytesDownloaded * 100 / size).toInt() else 0
                        val downloadedStr = UpdateManager.formatBytes(bytesDownloaded)
                        val totalStr = UpdateManager.formatBytes(size)
                        runOnUiThread {
                            if (!isCanceled.get() && !isFinishing && !isDestroyed) {
                                progressBar.progress = percent
                                statusText.text = "$downloadedStr / $totalStr ($percent%)"
                            }
                        }
                    }
                )

                runOnUiThread {
                    if (!isCanceled.get() && !isFinishing && !isDestroyed) {
                        downloadsDialog.dismiss()
                        // Installs only when the user has not cancelled. A finished download after
                        // a cancel is left unused here.
                        updateManager.installApk(this, file)
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (!isCanceled.get() && !isFinishing && !isDestroyed) {
                        downloadsDialog.dismiss()
                        // Cancellation exceptions close the dialog quietly, and any other failure
                        // offers Retry, which starts a new download with a new executor.
                        if (e !is java.util.concurrent.CancellationException) {
                            AlertDialog.Builder(this)
                                .setTitle("Download Failed")
                                .setMessage("Failed to download update APK:\n${e.localizedMessage ?: e.message}")
                                .setPositiveButton("Retry") { _, _ -> startApkDownload(updateInfo) }
                                .setNegativeButton("Cancel", null)
                                .show()
                        }
                    }
                }
            } finally {
                // Shuts down the executor after its single task, so its thread ends whether the
                // download succeeded or failed.
                executorService.shutdown()
            }
        }
    }

    /**
     * Clears the static bridge and update callbacks so that they no longer reference this
     * activity, then stops the native engine.
     */
    override fun onDestroy() {
        super.onDestroy()
        DoomBridge.hapticListener = null
        DoomBridge.quitListener = null
        DoomBridge.wadPickerListener = null
        DoomBridge.updateCheckListener = null
        DoomBridge.firstFrameListener = null
        UpdateManager.onUpdateAvailabilityChanged = null
        DoomBridge.nativeStop()
    }

    companion object {
        private const val TAG = "DoomActivity"
    }
}
