package com.id.doom

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val wads = File(app.filesDir, "wads")
    private val recovered = File(app.filesDir, "saves/savegames")

    @After
    fun stopEngine() = DoomBridge.nativeStop()

    private fun install(name: String, bytes: ByteArray = wadBytes()) = File(wads.apply { mkdirs() }, name).apply { writeBytes(bytes) }

    private fun activeWad(name: String) =
        app.getSharedPreferences("doom_wad_prefs", Context.MODE_PRIVATE).edit().putString("active_wad_name", name).commit()

    private fun enginesWad(): String =
        EngineLog.calls().last { it.startsWith("nativeInit(") }.removePrefix("nativeInit(").substringBefore(", ")

    private fun launch(): Activity {
        EngineLog.clear()
        return Robolectric.buildActivity(DoomActivity::class.java).setup().get()
    }

    private fun menu(): AlertDialog {
        DoomBridge.requestWadPicker()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun items(dialog: AlertDialog) = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    private fun pick(dialog: AlertDialog, label: String): AlertDialog {
        shadowOf(dialog).clickOnItem(items(dialog).indexOfFirst { it.startsWith(label) })
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun assertRelaunched(activity: Activity, pick: () -> Unit) {
        assertTrue(catchExit(pick))
        assertTrue(activity.isFinishing)
        val relaunch = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.flags and (Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
        assertEquals(DoomActivity::class.java.name, relaunch.component!!.className)
    }

    @Test
    fun launchFallsBackFromInvalidActiveWadAndStartsValidCustomOne() {
        install("broken.wad", wadBytes(magic = "PWAD"))
        activeWad("broken.wad")
        launch()
        assertEquals(File(wads, "doom1.wad").absolutePath, enginesWad())
        assertEquals("doom1.wad", WadManager(app).getActiveWadName())

        DoomBridge.nativeStop()
        activeWad("missing.wad")
        launch()
        assertEquals(File(wads, "doom1.wad").absolutePath, enginesWad())

        DoomBridge.nativeStop()
        val custom = install("doom2.wad")
        activeWad("doom2.wad")
        launch()
        assertEquals(custom.absolutePath, enginesWad())
    }

    @Test
    fun launchAfterCrashRestoresBundledWad() {
        install("doom1.wad", ByteArray(100))
        install("doom2.wad")
        activeWad("doom2.wad")
        val recovery = app.getSharedPreferences("doom_engine_recovery", Context.MODE_PRIVATE)
        recovery.edit().putBoolean("crashed_on_boot", true).commit()
        launch()
        val bundled = app.assets.open("wads/doom1.wad").use { it.readBytes() }
        assertArrayEquals(bundled, File(wads, "doom1.wad").readBytes())
        assertEquals(File(wads, "doom1.wad").absolutePath, enginesWad())
        assertEquals("doom1.wad", WadManager(app).getActiveWadName())
        idleUntil("the first frame") { !recovery.getBoolean("crashed_on_boot", true) }
    }

    @Test
    fun wadManagerListsValidWadsAndPickingAnotherRelaunches() {
        install("doom2.wad")
        install("pwad.wad", wadBytes(magic = "PWAD"))
        val activity = launch()
        val dialog = menu()
        assertEquals("DOOM WAD & Game Manager", shadowOf(dialog).title)
        val labels = items(dialog)
        assertEquals(listOf("doom1.wad ✔ (Active)", "doom2.wad"), labels.take(2))
        assertTrue(labels[2].startsWith("＋ Import") && labels[3].startsWith("📦 Recovered") && labels[4].startsWith("🔄 Check"))
        assertEquals(5, labels.size)

        assertFalse(catchExit { pick(dialog, "doom1.wad") })
        assertFalse(activity.isFinishing)
        assertRelaunched(activity) { pick(menu(), "doom2.wad") }
        assertEquals("doom2.wad", WadManager(app).getActiveWadName())
    }

    private fun importFile(activity: Activity, file: File) {
        pick(menu(), "＋ Import")
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertArrayEquals(arrayOf("*/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun importInstallsValidIwadUnderCleanNameAndRelaunches() {
        val activity = launch()
        val picked = File(app.cacheDir, "My Doom (v2).WAD").apply { writeBytes(wadBytes()) }
        assertRelaunched(activity) { importFile(activity, picked) }
        assertArrayEquals(picked.readBytes(), File(wads, "My_Doom__v2_.WAD").readBytes())
        assertEquals("My_Doom__v2_.WAD", WadManager(app).getActiveWadName())
    }

    @Test
    fun importRefusesInvalidFileAndLeavesNothing() {
        val activity = launch()
        val before = wads.list()!!.toSet()
        val picked = File(app.cacheDir, "bad.wad").apply { writeBytes(wadBytes(count = 49)) }
        assertFalse(catchExit { importFile(activity, picked) })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to import WAD"))
        assertEquals(before, wads.list()!!.toSet())
        assertEquals("doom1.wad", WadManager(app).getActiveWadName())
    }

    @Test
    fun wadValidationRules() {
        val manager = WadManager(app)
        val valid = mapOf(
            "iwad" to wadBytes(),
            "doom2 map" to wadBytes(listOf("PLAYPAL", "COLORMAP", "PNAMES", "MAP01")),
            "lower-case names" to wadBytes(listOf("playpal", "colormap", "pnames", "e1m1")),
            "empty last lump at the end" to wadBytes(lastLumpSize = 0)
        )
        val invalid = mapOf(
            "pwad" to wadBytes(magic = "PWAD"),
            "49 lumps" to wadBytes(count = 49),
            "50001 lumps" to wadBytes(count = 50_001).copyOf(12),
            "lump past the end" to wadBytes(lastLumpSize = 10_000),
            "no PLAYPAL" to wadBytes(listOf("COLORMAP", "PNAMES", "E1M1")),
            "no COLORMAP" to wadBytes(listOf("PLAYPAL", "PNAMES", "E1M1")),
            "no PNAMES" to wadBytes(listOf("PLAYPAL", "COLORMAP", "E1M1")),
            "no map" to wadBytes(listOf("PLAYPAL", "COLORMAP", "PNAMES", "E2M1")),
            "directory past the end" to wadBytes().let { it.copyOf(it.size - 1) },
            "directory inside the header" to wadBytes().also { it[8] = 4; it[9] = 0 },
            "short file" to ByteArray(11)
        )
        for ((case, bytes) in valid) assertTrue(case, manager.isValidWadFile(install("case.wad", bytes)))
        for ((case, bytes) in invalid) assertFalse(case, manager.isValidWadFile(install("case.wad", bytes)))
        assertFalse("missing file", manager.isValidWadFile(File(wads, "none.wad")))
    }

    @Test
    fun importCleansNamesAndNeverReplacesDefault() {
        val manager = WadManager(app)
        manager.setupDefaultWad()
        val names = mapOf("My Doom (v2).WAD" to "My_Doom__v2_.WAD", "plutonia" to "plutonia.wad", "doom1.wad" to "custom_doom1.wad", "DOOM1.WAD" to "custom_doom1.wad")
        for ((display, installed) in names) {
            val uri = Uri.fromFile(File(app.cacheDir, "picked").apply { writeBytes(wadBytes()) })
            assertEquals(File(wads, installed).absolutePath, manager.importCustomWad(uri, display))
        }
        assertArrayEquals(app.assets.open("wads/doom1.wad").use { it.readBytes() }, File(wads, "doom1.wad").readBytes())
        assertNull(manager.importCustomWad(Uri.fromFile(File(app.cacheDir, "absent")), "absent.wad"))
        assertFalse(File(wads, "absent.wad.tmp").exists())
    }

    private fun save(bucket: String, slot: Int, description: String, size: Int = 64) =
        File(recovered, "$bucket/doomsav$slot.dsg").apply {
            parentFile!!.mkdirs()
            writeBytes(description.toByteArray().copyOf(size))
        }

    @Test
    fun recoveredSavesAreListedAndRestoredToChosenSlot() {
        val activity = launch()
        assertEquals("No quarantined saves found in _recovered_v133 or _recovered_pre133.", shadowOf(pick(menu(), "📦 Recovered")).message)

        val hangar = save("_recovered_v133", 2, "E1 Hangar!")
        save("_recovered_pre133", 0, "")
        save("_recovered_pre133", 1, "short", size = 23)
        save("_recovered_pre133", 6, "slot six")
        val list = pick(menu(), "📦 Recovered")
        assertEquals(listOf("Slot 2: \"E1 Hangar!\" [v1.3.3 (doom.wad)]", "Slot 0: \"Saved Game\" [pre-v1.3.3 (.savegame)]"), items(list))

        val target = File(recovered, "doom1.wad/doomsav2.dsg")
        val slots = pick(pick(pick(list, "Slot 2"), "Restore"), "doom1.wad (Active)")
        assertEquals("Slot 2 (Empty) ★Original Slot", items(slots)[2])
        pick(slots, "Slot 2")
        assertArrayEquals(hangar.readBytes(), target.readBytes())

        target.writeText("current")
        val confirm = pick(pick(pick(pick(pick(menu(), "📦 Recovered"), "Slot 2"), "Restore"), "doom1.wad"), "Slot 2 (Occupied)")
        assertEquals("Slot 2 Already Occupied", shadowOf(confirm).title)
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertArrayEquals(hangar.readBytes(), target.readBytes())
        val backup = target.parentFile!!.listFiles()!!.single { it.name.startsWith("doomsav2.bak_") }
        assertEquals("current", backup.readText())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("previous slot backed up"))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun recoveredSaveIsExportedThroughDocumentPicker() {
        val activity = launch()
        val hangar = save("_recovered_v133", 3, "E1 Hangar!")
        pick(pick(pick(menu(), "📦 Recovered"), "Slot 3"), "Export")
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        assertEquals("doomsav3_E1_Hangar_.dsg", picker.getStringExtra(Intent.EXTRA_TITLE))
        val chosen = Uri.parse("content://documents/exported.dsg")
        val written = java.io.ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(chosen, written)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(chosen))
        assertArrayEquals(hangar.readBytes(), written.toByteArray())
        assertEquals("Exported doomsav3.dsg successfully", ShadowToast.getTextOfLatestToast())
    }
}
