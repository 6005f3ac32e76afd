package com.id.doom

import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = ByteArray(300_000) { it.toByte() }
    private var latest = ""
    private var latestStatus = 200
    private var apkFailures = 0
    private var apkDelayMs = 0L
    @Volatile private var checks = 0
    private lateinit var server: HttpServer
    private lateinit var controller: ActivityController<DoomActivity>

    private fun release(tag: String, asset: String = "doom-$tag.apk") =
        """{"tag_name":"$tag","body":"Fixes\nmore","html_url":"http://127.0.0.1/tag","assets":[
           {"name":"$asset","size":${apk.size},"browser_download_url":"http://127.0.0.1:${server.address.port}/apk"}]}"""

    @Before
    fun serveReleases() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/latest") { exchange ->
            checks++
            val body = latest.toByteArray()
            exchange.sendResponseHeaders(latestStatus, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.createContext("/apk") { exchange ->
            val failing = apkFailures-- > 0
            Thread.sleep(apkDelayMs)
            exchange.sendResponseHeaders(if (failing) 500 else 200, if (failing) -1 else apk.size.toLong())
            exchange.responseBody.use { if (!failing) it.write(apk) }
        }
        server.start()
        latest = release("v1.3.22")
        // FileProvider keeps the roots of the first data folder it saw; each test has its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        System.setProperty("doom.releases.url", "http://127.0.0.1:${server.address.port}/latest")
    }

    @After
    fun stop() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
        DoomBridge.nativeStop()
        server.stop(0)
        System.clearProperty("doom.releases.url")
    }

    private fun start(): DoomActivity {
        controller = Robolectric.buildActivity(DoomActivity::class.java).setup()
        return controller.get()
    }

    private fun dialogTitled(title: String): AlertDialog {
        idleUntil("the dialog '$title'") {
            ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == title } == true
        }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun checkByHand(): AlertDialog {
        DoomBridge.requestUpdateCheck()
        assertEquals("DOOM OTA Updater", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        return dialogTitled("⚡ DOOM Update Available!")
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun checkByHandFindingNewerReleaseShowsPromptAndBadge() {
        val activity = start()
        val prompt = checkByHand()
        val message = shadowOf(prompt).message.toString()
        assertTrue(message, message.contains("Latest Version:  v1.3.22 (293.0 KB)"))
        assertTrue(message, message.contains("Changelog:\nFixes\nmore"))
        assertTrue(UpdateManager.isUpdateAvailable)
        assertTrue(activity.overlay().isUpdateAvailable)

        click(prompt, AlertDialog.BUTTON_NEUTRAL)
        assertEquals("http://127.0.0.1/tag", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun checkByHandFindingSameVersionSaysUpToDate() {
        latest = release("1.3.21")
        start()
        DoomBridge.requestUpdateCheck()
        val dialog = dialogTitled("DOOM is Up to Date")
        assertTrue(shadowOf(dialog).message.contains("v1.3.21 (code 34)"))
        assertFalse(UpdateManager.isUpdateAvailable)
    }

    @Test
    fun failedChecksShowFailureDialog() {
        start()
        val closedPort = ServerSocket(0).use { it.localPort }
        val failures = listOf(
            { System.setProperty("doom.releases.url", "http://127.0.0.1:$closedPort/latest") },
            { latestStatus = 403 },
            { latest = "{\"tag_name\": " }
        )
        val url = System.getProperty("doom.releases.url")
        for (fail in failures) {
            System.setProperty("doom.releases.url", url)
            latestStatus = 200
            latest = release("v1.3.22")
            fail()
            DoomBridge.requestUpdateCheck()
            val dialog = dialogTitled("Update Check Failed")
            assertTrue(shadowOf(dialog).message.startsWith("Could not connect to GitHub Releases:"))
            click(dialog, AlertDialog.BUTTON_POSITIVE)
        }
    }

    @Test
    fun tagsAreComparedNumberByNumber() {
        val manager = UpdateManager(RuntimeEnvironment.getApplication())
        val cases = mapOf(
            "v1.3.22" to true, "1.4" to true, "2.0.0" to true, "v1.3.21.1" to true,
            "v1.3.21" to false, "1.3.21" to false, "1.3.3" to false, "v1.2.99" to false
        )
        for ((tag, newer) in cases) {
            latest = release(tag)
            var answer: Result<UpdateManager.UpdateInfo?>? = null
            manager.checkForUpdates(true) { answer = it }
            idleUntil("the check of $tag") { answer != null }
            assertEquals(tag, newer, answer!!.getOrThrow() != null)
        }
        latest = release("v1.3.22", asset = "notes.zip")
        var answer: Result<UpdateManager.UpdateInfo?>? = null
        manager.checkForUpdates(false) { answer = it }
        idleUntil("the check without an APK") { answer != null }
        assertNull(answer!!.getOrThrow())
    }

    @Test
    fun startUpCheckPromptsOnlyForNewerRelease() {
        latest = release("v1.3.21")
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        idleUntil("the start-up check") { checks == 1 }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        controller.pause().stop().destroy()

        latest = release("v1.3.22")
        start()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3400))
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        dialogTitled("⚡ DOOM Update Available!")
    }

    /** Starts the app, checks by hand and answers the prompt with Update Now. */
    private fun updateNow(grant: Boolean): DoomActivity {
        val activity = start()
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(grant)
        click(checkByHand(), AlertDialog.BUTTON_POSITIVE)
        return activity
    }

    private fun assertInstallIntent(activity: DoomActivity) {
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://com.id.doom.fileprovider/updates/doom-update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.contentEquals(File(activity.cacheDir, "updates/doom-update.apk").readBytes()))
    }

    @Test
    fun updateNowDownloadsWithProgressAndInstalls() {
        val activity = updateNow(grant = true)
        val download = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Downloading DOOM v1.3.22", shadowOf(download).title)
        idleUntil("the download") { !download.isShowing }
        val progress = shadowOf(download).view as LinearLayout
        assertEquals(100, (progress.getChildAt(0) as ProgressBar).progress)
        assertEquals("293.0 KB / 293.0 KB (100%)", (progress.getChildAt(1) as TextView).text.toString())
        assertInstallIntent(activity)
    }

    @Test
    fun updateNowWithoutGrantOpensSettingsAndInstallsOnResume() {
        val activity = updateNow(grant = false)
        idleUntil("the settings screen") { shadowOf(activity).peekNextStartedActivity() != null }
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.id.doom", settings.dataString)

        controller.pause().resume()
        assertNull(shadowOf(activity).nextStartedActivity)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertInstallIntent(activity)
    }

    @Test
    fun canceledDownloadInstallsNothing() {
        apkDelayMs = 500
        val activity = updateNow(grant = true)
        val download = ShadowAlertDialog.getLatestAlertDialog()
        click(download, AlertDialog.BUTTON_NEGATIVE)
        Thread.sleep(1500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(download.isShowing)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(File(activity.cacheDir, "updates/doom-update.apk").exists())
    }

    @Test
    fun failedDownloadOffersRetry() {
        apkFailures = 1
        val activity = updateNow(grant = true)
        val failed = dialogTitled("Download Failed")
        assertTrue(shadowOf(failed).message.contains("HTTP 500"))
        assertFalse(File(activity.cacheDir, "updates/doom-update.apk").exists())
        click(failed, AlertDialog.BUTTON_POSITIVE)
        idleUntil("the install") { shadowOf(activity).peekNextStartedActivity() != null }
        assertInstallIntent(activity)
    }
}
